package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the Wavefront material libraries (.mtl) of a directory once; the materials are then
 * found by library file name and material name. GFX must have loaded the textures first.
 */
public class MTL {

	/**
	 * Static, so every MTL instance fills the same map. A library file of the same name read again
	 * replaces the earlier one.
	 */
	private static HashMap<String, HashMap<String, Material>> libraries =
			new HashMap<String, HashMap<String, Material>>();

	public MTL() {
		this(new File("res/models"));
	}

	MTL(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a directory, or on an I/O error.
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".mtl"))
				load(file);
		}
	}

	public static Material getMaterial(String mtllib, String name) {
		HashMap<String, Material> library = libraries.get(mtllib);
		return library == null ? null : library.get(name);
	}

	public static String strip(String line, int start) {
		return line.substring(start).trim();
	}

	private static float[] floats(String line, int start) {
		String[] s = strip(line, start).split("\\s+");
		float[] r = new float[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = Float.parseFloat(s[i]);
		return r;
	}

	private void load(File file) {
		HashMap<String, Material> library = new HashMap<String, Material>();
		// Keyed by the file name alone. Files of the same name in different folders would collide.
		libraries.put(file.getName(), library);
		String name = null, texName = null;
		// The values a material gets when its block leaves a key out.
		float[] ka = GFX.WHITE, kd = GFX.WHITE, ks = GFX.BLACK;
		float ns = 250, d = 1;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			// The end of the file, like each newmtl, closes the material read so far.
			do {
				line = br.readLine();
				// Strips surrounding whitespace, so indented keys still match.
				String s = line == null ? "" : strip(line, 0);
				if (line == null || s.startsWith("newmtl ")) {
					if (name != null)
						library.put(name, new Material(file.getName(), name, library.size(), ka, kd,
								ks, ns, d, texName));
					// The material name is what follows "newmtl ".
					name = line == null ? null : strip(s, 7);
					texName = null;
					ka = GFX.WHITE;
					kd = GFX.WHITE;
					ks = GFX.BLACK;
					ns = 250; // scales to Material's default shininess of 32
					d = 1;
				} else if (s.startsWith("Ka "))
					ka = floats(s, 3);
				else if (s.startsWith("Kd "))
					kd = floats(s, 3);
				else if (s.startsWith("Ks "))
					ks = floats(s, 3);
				else if (s.startsWith("Ns "))
					ns = floats(s, 3)[0];
				else if (s.startsWith("d "))
					d = floats(s, 2)[0];
				else if (s.startsWith("map_Kd ")) {
					// GFX keys textures by the file name without folder or extension.
					texName = new File(strip(s, 7)).getName();
					// The check is > 0, so a name starting with a dot keeps it.
					if (texName.lastIndexOf('.') > 0)
						texName = texName.substring(0, texName.lastIndexOf('.'));
				}
			} while (line != null);
		} catch (IOException e) {
			// The library stays registered with the materials read before the error.
			System.err.println("MTL loader fail: " + file);
			e.printStackTrace();
		}
	}
}
