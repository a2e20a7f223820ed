package graphics;

import calc.Calc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.media.opengl.GL;

/**
 * A Wavefront OBJ mesh from res/models, loaded once per file and armature. All faces share one
 * vertex VBO; each material draws through its own index VBO. With an armature, an OBJ group
 * name is the bone its vertices follow.
 */
public class Model {

	private static ArrayList<Model> models = new ArrayList<Model>();

	/**
	 * Models are shared per file and per armature object, compared by identity, so each armature
	 * poses its own copy of the vertex data. Every call marks the model in use, even a cache hit.
	 */
	public static Model get(String fileName, Armature armature) {
		Model model = null;
		for (Model m : models) {
			if (m.fileName.equals(fileName) && m.armature == armature)
				model = m;
		}
		if (model == null) {
			model = new Model(fileName, armature);
			models.add(model);
		}
		model.isInUse = true;
		return model;
	}

	public boolean useMaterials, isInUse;

	private String fileName;
	private Armature armature;
	VBO vbo;
	VBO[] parts;
	Material[] materials;
	private Bone[] vertexBones;
	private float[] restData; // vertex data before any pose or extension

	private Model(String fileName, Armature armature) {
		this.fileName = fileName;
		this.armature = armature;
		useMaterials = true;
		ArrayList<float[]> v = new ArrayList<float[]>();
		ArrayList<float[]> vt = new ArrayList<float[]>();
		ArrayList<float[]> vn = new ArrayList<float[]>();
		ArrayList<Vertex> vertices = new ArrayList<Vertex>();
		ArrayList<Bone> bones = new ArrayList<Bone>();
		// Face corner indices of each usemtl part, by material name (null before any usemtl).
		LinkedHashMap<String, ArrayList<Integer>> partIndices =
				new LinkedHashMap<String, ArrayList<Integer>>();
		String mtllib = null, material = null;
		// Faces before any g line follow the first bone.
		Bone bone = armature == null ? null : armature.bones[0];

		try (BufferedReader br = new BufferedReader(new FileReader("res/models/" + fileName))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = MTL.strip(line, 0);
				if (line.startsWith("v "))
					v.add(Calc.getFloatArray(line.substring(2)));
				else if (line.startsWith("vt "))
					vt.add(Calc.getFloatArray(line.substring(3)));
				else if (line.startsWith("vn "))
					vn.add(Calc.getFloatArray(line.substring(3)));
				else if (line.startsWith("mtllib "))
					mtllib = MTL.strip(line, 7);
				else if (line.startsWith("usemtl "))
					material = MTL.strip(line, 7);
				else if ((line.equals("g") || line.startsWith("g ")) && armature != null) {
					Bone b = armature.getBone(MTL.strip(line, 1));
					// A group name that is not a bone, or a bare g, falls back to the first bone.
					bone = b == null ? armature.bones[0] : b;
				} else if (line.startsWith("f ")) {
					String[] corners = MTL.strip(line, 2).split("\\s+");
					// Every corner becomes a new vertex, so faces never share vertices and this is
					// the index of the face's first one.
					int first = vertices.size();
					for (String corner : corners) {
						String[] c = corner.split("/");
						float[] n = c.length > 2 ? get(vn, c[2]) : null;
						// An empty texture field, as in 1//3, or none at all gives the texture
						// coordinate (0, 0).
						float[] t = c.length > 1 && !c[1].isEmpty() ? get(vt, c[1]) : null;
						vertices.add(new Vertex(get(v, c[0]).clone(), n == null ? null : n.clone(),
								null, new float[] { t == null ? 0 : t[0], t == null ? 0 : t[1] }, null));
						bones.add(bone);
					}
					// Corners without a normal take the face normal.
					float[] a = vertices.get(first).vertex;
					// The normal is the cross product of the first two edges and is not
					// normalised. For corners (0,0,0), (1,0,0), (0,1,0) it is (0,0,1). A face
					// needs at least three corners.
					float[] b = Calc.add(vertices.get(first + 1).vertex, 1, a, -1);
					float[] c = Calc.add(vertices.get(first + 2).vertex, 1, a, -1);
					float[] faceNormal = { b[1] * c[2] - b[2] * c[1], b[2] * c[0] - b[0] * c[2],
							b[0] * c[1] - b[1] * c[0] };
					for (int i = first; i < vertices.size(); i++) {
						if (vertices.get(i).normal == null)
							vertices.get(i).normal = faceNormal.clone();
					}
					// The null key gathers faces read before any usemtl. Parts keep the order in
					// which their material first appears.
					if (!partIndices.containsKey(material))
						partIndices.put(material, new ArrayList<Integer>());
					// A polygon is split into a fan of triangles around its first corner.
					for (int i = 2; i < corners.length; i++) {
						partIndices.get(material).add(first);
						partIndices.get(material).add(first + i - 1);
						partIndices.get(material).add(first + i);
					}
				}
			}
		} catch (IOException e) {
			// The model is still built from whatever was read before the error.
			System.err.println("Model loader fail: " + fileName);
			e.printStackTrace();
		}

		// Posed models rewrite their vertex data on every updateToArmature, hence the dynamic
		// usage.
		vbo = new VBO(armature == null ? GL.GL_STATIC_DRAW : GL.GL_DYNAMIC_DRAW, GL.GL_TRIANGLES,
				true, false, false, true, false, false);
		for (Vertex vertex : vertices)
			vbo.addVertex(vertex);
		vbo.end();
		// Posing always starts from this copy, so poses never add up and an extension is undone.
		restData = vbo.getVData().clone();
		// vertexBones[i] moves vertex i, in the same order as the vertex data.
		vertexBones = bones.toArray(new Bone[bones.size()]);

		parts = new VBO[partIndices.size()];
		materials = new Material[parts.length];
		int p = 0;
		for (String name : partIndices.keySet()) {
			// Each part holds only indices into the shared vertex buffer.
			parts[p] = new VBO(vbo, GL.GL_TRIANGLES);
			for (int index : partIndices.get(name))
				parts[p].addIndex(index);
			parts[p].end();
			materials[p] = name == null ? null : MTL.getMaterial(mtllib, name);
			p++;
		}
	}

	// OBJ indices count from 1; negative ones count back from the last element read.
	private static float[] get(ArrayList<float[]> list, String index) {
		int i = Integer.parseInt(index);
		// For example, "1" is the first element and "-1" the last one read so far.
		return list.get(i < 0 ? list.size() + i : i - 1);
	}

	/**
	 * Moves every vertex from its rest position to its bone's current pose; the normals turn with
	 * the bone.
	 */
	public void updateToArmature() {
		if (armature == null)
			return;
		float[] data = vbo.getVData();
		int stride = vbo.getVStride(), normal = vbo.getNormalPointer();
		for (int i = 0; i < vertexBones.length; i++) {
			// The position sits at the start of each vertex's stride and the normal at the normal
			// offset.
			int o = i * stride;
			float[] pos = vertexBones[i].getPositionFor(Arrays.copyOfRange(restData, o, o + 3));
			float[] n = Arrays.copyOfRange(restData, o + normal, o + normal + 3);
			// Normals only turn with the bone; they are never translated.
			Calc.rotationMatrixPostMultiplyOpt(vertexBones[i].units, n);
			System.arraycopy(pos, 0, data, o, 3);
			System.arraycopy(n, 0, data, o + normal, 3);
		}
		requestUpdate();
	}

	/**
	 * Pushes every vertex out along its normal by f, until the next updateToArmature.
	 */
	public void extendAlongNormals(float f) {
		float[] data = vbo.getVData();
		int stride = vbo.getVStride(), normal = vbo.getNormalPointer();
		// This works on the current data, so repeated calls add up. Dividing by the length makes f
		// a distance. Zero normals are left in place.
		for (int o = 0; o < data.length; o += stride) {
			float len = (float) Math.sqrt(data[o + normal] * data[o + normal] + data[o + normal + 1]
					* data[o + normal + 1] + data[o + normal + 2] * data[o + normal + 2]);
			if (len == 0)
				continue;
			for (int k = 0; k < 3; k++)
				data[o + k] += data[o + normal + k] * f / len;
		}
		requestUpdate();
	}

	// The parts share the vertex buffer, so the first one drawn uploads the changed data for all.
	private void requestUpdate() {
		if (parts.length > 0)
			parts[0].requestUpdate();
	}

	public void render() {
		for (int i = 0; i < parts.length; i++) {
			// A part drawn without a material uses whatever texture state is current.
			boolean material = useMaterials && materials[i] != null;
			if (material)
				materials[i].enable(0);
			parts[i].render();
			if (material)
				materials[i].disable();
		}
	}
}
