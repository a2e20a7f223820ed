/*
 * Static OpenGL helper for a JOGL renderer: texture loading, shared meshes, immediate-mode quads,
 * default GL state and fixed-function lights. The constructor runs the setup in order. It stores
 * the GL and GLU handles, cuts strip images from res/strips and res/stripsT into per-frame PNGs in
 * res/textures, then loads every image there into the textures map, allocates state for eight
 * lights and builds the shared VBO shapes. The static helpers read gl and textures, which only the
 * constructor assigns, so it must run first. Light positions are cached by setLight and sent to GL
 * only by setLights. The projection is saved by loadOffsetMatrix and restored by
 * resetOffsetMatrix.
 */
package graphics;

import calc.Calc;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;

import game.Camera;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import main.Main;

public class GFX {
	/**
	 * Instance most recently built; the constructor assigns it.
	 */
	public static GFX gfx;

	public static GL2 gl;
	public static GLU glu;
	/**
	 * Maps a texture base name to its Tex, which holds one Texture per frame; loadTexture fills it
	 * and both tex methods read it.
	 */
	private static HashMap<String, Tex> textures;
	/**
	 * Mirrors the face last passed to glCullFace so swapCullFace can toggle without querying GL;
	 * it is 0 until defaultSetup sets it.
	 */
	private static int currentCullFace;
	
	/**
	 * Only stored and returned by the two accessors below.
	 */
	private static boolean reflectionRender;
	/**
	 * Projection matrix saved by loadOffsetMatrix and reloaded by resetOffsetMatrix; null until
	 * loadOffsetMatrix first runs.
	 */
	private static float[] projMatrix;

	public static VBO unitSquare;
	public static VBO unitSquareTesselated2;
	public static VBO unitSquareTesselated4;
	public static VBO unitSquareTesselated8;
	public static VBO unitCube;
	public static VBO unitSphere1;
	public static VBO unitSphere2;
	public static VBO unitCylinder1;
	public static VBO unitCylinder2;

	/**
	 * Global ambient light, applied by defaultShading; the arrays and weight below are read at
	 * call time, so edits take effect on the next defaultShading call.
	 */
	public static float[] ambientColor = { 0.3f, 0.3f, 0.3f, 1f };
	public static float[] specularColor = { 0f, 0f, 0f, 0.0f };
	public static float[] emitColor = { 0.0f, 0.0f, 0.0f, 1.0f };
	public static int specularWeight = 32;

	/**
	 * For use with light's lightType parameter.
	 */
	public final static float LIGHT_DIRECTIONAL = 0f;

	/**
	 * For use with light's lightType parameter.
	 */
	public final static float LIGHT_POSITIONAL = 1f;

	/**
	 * One flag per fixed-function light 0..7; setLights uploads positions only for lights flagged
	 * here.
	 */
	private static boolean[] lightEnabled;
	/**
	 * Four floats per light, x, y, z and the lightType w, with light i starting at offset i*4; w =
	 * 0 makes GL treat the vector as a direction, w = 1 as a position.
	 */
	private static float[] lightVector;

	/**
	 * Orientation codes passed to Tex.getOrigin by drawTexture to pick the anchor point; 0..7 step
	 * counterclockwise from east.
	 */
	public final static int CENTER = -1;
	public final static int EAST = 0;
	public final static int NORTHEAST = 1;
	public final static int NORTH = 2;
	public final static int NORTHWEST = 3;
	public final static int WEST = 4;
	public final static int SOUTHWEST = 5;
	public final static int SOUTH = 6;
	public final static int SOUTHEAST = 7;

	public final static float[] BLACK = { 0f, 0f, 0f, 1f };
	public final static float[] WHITE = { 1f, 1f, 1f, 1f };
	public final static float[] DKGRAY = { 0.25f, 0.25f, 0.25f, 1f };
	public final static float[] GRAY = { 0.5f, 0.5f, 0.5f, 1f };
	public final static float[] LTGRAY = { 0.75f, 0.75f, 0.75f, 1f };
	public final static float[] RED = { 1f, 0f, 0f, 1f };
	public final static float[] GREEN = { 0f, 1f, 0f, 1f };
	public final static float[] BLUE = { 0f, 0f, 1f, 1f };
	public final static float[] YELLOW = { 1f, 1f, 0f, 1f };
	public final static float[] CYAN = { 0f, 1f, 1f, 1f };
	public final static float[] MAGENTA = { 1f, 0f, 1f, 1f };
	public final static float[] ORANGE = { 1f, 0.5f, 0f, 1f };

	/**
	 * Splitting runs before loadDir so the freshly written frame files are loaded in the same
	 * pass; loading textures needs the GL context passed in here.
	 */
	public GFX(GL gl) {
		GFX.gl = (GL2) gl;
		GFX.glu = GLU.createGLU(gl);
		textures = new HashMap<String, Tex>();
		gfx = this;
		GFX.reflectionRender = false;
		
		// Frames are copied as they are.
		splitStrips("res/strips", "res/textures", false); // unmodified
		// Each frame's bottom-left pixel colour is made transparent.
		splitStrips("res/stripsT", "res/textures", true); // lower left
		loadDir("res/textures");
		GFX.lightEnabled = new boolean[8];
		GFX.lightVector = new float[32];
		generateShapes();
	}
	
	public static boolean isReflectionPass(){
		return reflectionRender;
	}
	public static void setReflectionPass(boolean b){
		reflectionRender = b;
	}

	/**
	 * Linear blend per channel, alpha included: factor 0 returns color1 and factor 1 returns
	 * color2; mix(BLACK, WHITE, 0.25f) gives {0.25, 0.25, 0.25, 1}.
	 */
	public static float[] mix(float[] color1, float[] color2, float factor) {
		float invFactor = 1 - factor;
		return new float[] {
				color1[0] * invFactor + color2[0] * factor,
				color1[1] * invFactor + color2[1] * factor,
				color1[2] * invFactor + color2[2] * factor,
				color1[3] * invFactor + color2[3] * factor };
	}

	/**
	 * New array with the RGB of color and the given alpha.
	 */
	public static float[] alpha(float[] color, float alpha) {
		return new float[] { color[0], color[1], color[2], alpha };
	}

	/*
	 * PICTURE LOADING
	 */

	/**
	 * This splits each strip image in a given directory into sub-image files
	 * in dst. A strip file named "blah_5.png" is cut into 5 images from left
	 * to right, written as "blah_5_0.png" ... "blah_5_4.png". Formats
	 * included are: .png, .gif, .jpg, .jpeg, .bmp, .tif and .tiff.
	 */
	private void splitStrips(String src, String dst,
			boolean lowerLeftTransparent) {
		// Does nothing unless both paths are directories; each entry is handed to splitStrip,
		// which skips files without a known image extension.
		File s = new File(src);
		File d = new File(dst);
		System.out.print("Split strips from " + src + " to "
				+ dst + " ... ");
		if (s.isDirectory() && d.isDirectory()) {
			for (String file : s.list()) {
				splitStrip(src + "/" + file, dst, lowerLeftTransparent);
			}
		}
		System.out.println("... done.");
	}

	private void loadDir(String dirName) {
		File d = new File(dirName);
		System.out.print("Load graphics dir: " + dirName + " ... ");
		if (d.isDirectory()) {
			for (String file : d.list()) {
				loadTexture(dirName + "/" + file);
			}
		}
		System.out.println("... done.");
	}

	/**
	 * The frame count comes from the last underscore of the base name: "blah_5.png" gives 5 frames
	 * named blah_5_0.png … blah_5_4.png. "tree.png" gives 1 frame, tree_1_0.png. "my_tree.png"
	 * fails to parse, so the name stays my_tree with 1 frame. Output is always PNG, whatever the
	 * input format.
	 */
	public void splitStrip(String src, String dst,
			boolean lowerLeftTransparent) {
		String format = "png";
		String name = new File(src).getName();
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return;
		}
		String extension = name.substring(dot + 1).toLowerCase();
		if (!extension.equals("png") && !extension.equals("gif")
				&& !extension.equals("jpg") && !extension.equals("jpeg")
				&& !extension.equals("bmp") && !extension.equals("tif")
				&& !extension.equals("tiff")) {
			return;
		}
		name = name.substring(0, dot);
		int underscore = name.lastIndexOf('_');

		int subImages = 1;
		if (underscore >= 0) {
			try {
				subImages = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException exc) {
			}
		}
		File srcFile = new File(src);
		File firstDstFile = new File(dst + "/" + name + "_" + subImages + "_"
				+ "0." + format);
		// An existing first frame only changes the log; the files are overwritten.
		if (firstDstFile.exists()) {
			System.out.print("(re)");
		}
		try {
			BufferedImage img = ImageIO.read(srcFile);
			// Integer division: a 100-pixel-wide strip with 3 frames gives 33-pixel frames, so the
			// last column is never copied.
			int w = img.getWidth() / subImages;
			int h = img.getHeight();
			System.out.print("splitting " + name + "(" + subImages + ") ");
			for (int i = 0; i < subImages; i++) {
				BufferedImage srcImage = img.getSubimage(i * w, 0, w, h);
				BufferedImage dstImage;
				// Copy to ARGB first so the frame has an alpha channel to clear; the key colour is
				// read from the bottom-left pixel of each frame, not of the whole strip.
				if (lowerLeftTransparent) {
					dstImage = makeARGBCopy(srcImage);
					makeTransparent(dstImage,
							dstImage.getRGB(0, dstImage.getHeight() - 1));
				} else{
					dstImage = srcImage;
				}
				ImageIO.write(dstImage, format, new File(dst + "/" + name
						+ "_" + subImages + "_" + i + "." + format));
			}
		} catch (IOException exc) {
			exc.printStackTrace();
			System.err.println("Loading strip " + name
					+ " failed miserably");
		}

	}

	/**
	 * Only called on makeARGBCopy output, whose raster holds one packed ARGB int per pixel, the
	 * same format getRGB returns. So an exact match, alpha included, becomes fully transparent
	 * zero.
	 */
	private void makeTransparent(BufferedImage image, int color) {
		WritableRaster wr = image.getRaster();
		int[] rgb = new int[image.getWidth()
				* image.getHeight()];
		wr.getDataElements(0, 0, image.getWidth(),
				image.getHeight(), rgb);
		for (int i = image.getWidth()
				* image.getHeight() - 1; i >= 0; i--) {
			if (rgb[i] == color) {
				rgb[i] = 0x00000000;
			}
		}
		wr.setDataElements(0, 0, image.getWidth(), image.getHeight(),
				rgb);
	}

	/**
	 * Redraws any Image onto a new TYPE_INT_ARGB image of the same size, giving a known pixel
	 * layout with alpha.
	 */
	public static BufferedImage makeARGBCopy(Image bi) {
		BufferedImage bia = new BufferedImage(bi.getWidth(null),
				bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	/**
	 * Same redraw into TYPE_3BYTE_BGR: three bytes per pixel, alpha dropped.
	 */
	public static BufferedImage makeByteBGRCopy(Image bi) {
		BufferedImage bia = new BufferedImage(bi.getWidth(null),
				bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	/**
	 * Parses up to two numeric suffixes, the frame index last and the frame total before it:
	 * "blah_5_2.png" loads frame 2 of 5 under "blah". Only one number, as in "blah_3.png", gives
	 * frame 0 of 1 named "blah". "my_tree_2.png" keeps "my_tree" and, as the total fails to parse,
	 * loads frame 0 of 1. Filtering follows Main.bilinearMin and Main.bilinearMag.
	 */
	public void loadTexture(String fname) {
		String name = new File(fname).getName();
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return;
		}
		String extension = name.substring(dot + 1).toLowerCase();
		if (!extension.equals("png") && !extension.equals("gif")
				&& !extension.equals("jpg") && !extension.equals("jpeg")
				&& !extension.equals("bmp") && !extension.equals("tif")
				&& !extension.equals("tiff")) {
			return;
		}
		name = name.substring(0, dot);

		int underscore = name.lastIndexOf('_');
		int currentImage = 0;
		if (underscore >= 0) {
			try {
				currentImage = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException exc) {
			}
		}
		underscore = name.lastIndexOf('_');
		int totalImages = 1;
		if (underscore >= 0) {
			try {
				totalImages = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException exc) {
				// Index reset so a name with only one number is treated as a single frame.
				currentImage = 0; // total image wasn't found?
			}
		} else {
			// No total before the index either: the texture is a single frame too.
			currentImage = 0;
		}
		try {
			System.out.print(name + "(" + currentImage + "/" + totalImages
					+ ") ");
			TextureData data;
			// The stream is closed by try-with-resources before the GL texture is made.
			try (InputStream stream = new FileInputStream(fname)) {
				data = TextureIO.newTextureData(Main.profile, stream,
						false, extension);
			}
			Texture[] array;
			// The first file seen for a name fixes the array length from its total; frames of that
			// name not yet loaded stay null.
			if (textures.containsKey(name)) {
				array = textures.get(name).tex;
			} else {
				array = new Texture[totalImages];
				textures.put(name, new Tex(name, array));
			}
			array[currentImage] = TextureIO.newTexture(gl, data);
			if (Main.bilinearMin)
				array[currentImage].setTexParameteri(gl,
						GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			else
				array[currentImage].setTexParameteri(gl,
						GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
			if (Main.bilinearMag)
				array[currentImage].setTexParameteri(gl,
						GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			else
				array[currentImage].setTexParameteri(gl,
						GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);

		} catch (IOException exc) {
			exc.printStackTrace();
			System.err.println("Loading texture " + name
					+ " failed miserably");
		}

	}

	/*
	 * FOR GRAPHIC OPERATIONS
	 */
	public static Tex tex(String textureName) {
		// Returns null after logging when the name was never loaded.
		Tex t = textures.get(textureName);
		if (t == null)
			System.err.println("Texture " + textureName + " not found!");
		return t;
	}

	/**
	 * The frame index goes through Calc.cyclic with the range 0 to the array length before
	 * indexing.
	 */
	public static Texture tex(String textureName, int subImage) {
		Texture[] texArray = textures.get(textureName).tex;
		return texArray[Calc.cyclic(subImage, 0, texArray.length)];
	}

	/*
	 * SHAPE LOADING
	 */
	private void generateShapes() {
		// Built once so every caller shares the same buffers.
		unitSquare = genSquare(1);
		unitSquareTesselated2 = genSquareTesselated(2, 1);
		unitSquareTesselated4 = genSquareTesselated(4, 1);
		unitSquareTesselated8 = genSquareTesselated(8, 1);
		unitCube = genCube(1);
		unitSphere1 = genSphere(8, 6);
		unitSphere2 = genSphere(20, 16);
		unitCylinder1 = genCylinder(6);
		unitCylinder2 = genCylinder(16);
	}

	/**
	 * Square from -1 to 1 in X and Y at z = 0, normal +Z, texture coordinates from 0 to
	 * textureRepeat, so a value of 2 tiles the texture twice across each axis.
	 */
	public static VBO genSquare(int textureRepeat) {
		VBO o = new VBO(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, true, false, false, true, false,
				false);
		o.addVertex(new Vertex(new float[] { -1, 1, 0 }, new float[] { 0, 0, 1 },
				null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, -1, 0 },
				new float[] { 0, 0, 1 }, null, new float[] { 0, 0 },
				null));
		o.addVertex(new Vertex(new float[] { 1, 1, 0 }, new float[] { 0, 0, 1 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.triangle(false);
		o.addVertex(new Vertex(new float[] { 1, -1, 0 }, new float[] { 0, 0, 1 },
				null, new float[] { textureRepeat, 0 }, null));
		o.addIndex(o.getIndex() - 1);
		o.end();
		return o;
	}

	/**
	 * Grid of (tesselation+1)² vertices laid out row by row from y = -1, vertex (i, j) at index i
	 * + j*(tesselation+1). Each cell below the top row and left of the right column adds two
	 * triangles. Steps of 2/tesselation are exact for 2, 4 and 8, so x and y land exactly on 1 and
	 * each row has tesselation+1 vertices, as the index formula needs. For 2: 9 vertices, 4 cells,
	 * 24 indices.
	 */
	public static VBO genSquareTesselated(int tesselation, int textureRepeat) {
		VBO o = new VBO(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false,
				false);
		for (float y = -1; y <= 1; y += 2 / (double) tesselation) {
			for (float x = -1; x <= 1; x += 2 / (double) tesselation) {
				o.addVertex(new Vertex(new float[] { x, y, 0 }, new float[] { 0, 0,
						1 }, null, new float[] { (x + 1) / 2 * textureRepeat,
						(y + 1) / 2 * textureRepeat }, null));
				if (x >= 1 || y >= 1)
					continue;
				// Back from coordinate to grid index: x = -1 gives 0 and x = 0 gives
				// tesselation/2.
				int i = (int) ((x + 1) * tesselation / 2);
				int j = (int) ((y + 1) * tesselation / 2);
				o.addIndex(i + (j + 1) * (tesselation + 1));
				o.addIndex(i + j * (tesselation + 1));
				o.addIndex(i + 1 + j * (tesselation + 1));
				o.addIndex(i + 1 + (j + 1) * (tesselation + 1));
				o.addIndex(i + (j + 1) * (tesselation + 1));
				o.addIndex(i + 1 + j * (tesselation + 1));
			}
		}
		o.end();
		return o;
	}

	/**
	 * Cube from -1 to 1 built from six faces of four vertices each: -X, +X, -Y, +Y, +Z, -Z. Each
	 * face has its own vertices and face normal, so edges stay sharp under lighting.
	 */
	public static VBO genCube(int textureRepeat) {
		VBO o = new VBO(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false,
				false);

		o.addVertex(new Vertex(new float[] { -1, -1, -1 },
				new float[] { -1, 0, 0 }, null, new float[] { 0, textureRepeat },
				null));
		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { -1, 0, 0 },
				null, new float[] { 0, 0 }, null));

		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { -1, 0, 0 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { -1, 0, 0 },
				null, new float[] { textureRepeat, 0 }, null));

		o.quad(false);
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 1, 0, 0 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 1, 0, 0 },
				null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 1, 0, 0 },
				null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 1, 0, 0 },
				null, new float[] { 0, 0 }, null));
		o.quad(true);

		o.addVertex(new Vertex(new float[] { -1, -1, -1 },
				new float[] { 0, -1, 0 }, null, new float[] { 0, textureRepeat },
				null));
		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { 0, -1, 0 },
				null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 0, -1, 0 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 0, -1, 0 },
				null, new float[] { textureRepeat, 0 }, null));
		o.quad(true);

		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { 0, 1, 0 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { 0, 1, 0 },
				null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 0, 1, 0 },
				null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 0, 1, 0 },
				null, new float[] { 0, 0 }, null));
		o.quad(false);

		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.quad(false);

		o.addVertex(new Vertex(new float[] { -1, -1, -1 },
				new float[] { 0, 0, -1 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 0, 0, -1 },
				null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { 0, 0, -1 },
				null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 0, 0, -1 },
				null, new float[] { textureRepeat, textureRepeat }, null));
		o.quad(true);

		o.end();
		return o;
	}

	/**
	 * Rim vertices come in pairs per angle step, even index at z = 1 and odd at z = -1. There are
	 * u+1 pairs, so the seam repeats with texture u = 0 and u = 1. The normals (x, y, ±1) are not
	 * unit length and rely on GL_NORMALIZE from defaultShading.
	 */
	public static VBO genCylinder(int u) {
		VBO o = new VBO(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false,
				false);
		for (int i = 0; i <= u; i++) {
			float x = (float) Math.cos(i * Math.PI * 2 / u);
			float y = (float) -Math.sin(i * Math.PI * 2 / u);
			o.addVertex(new Vertex(new float[] { x, y, 1 },
					new float[] { x, y, 1 }, null, new float[] { i / (float) u,
							0 }, null));
			o.addVertex(new Vertex(new float[] { x, y, -1 },
					new float[] { x, y, -1 }, null, new float[] { i / (float) u,
							1 }, null));
		}
		// top and bottom record getIndex() before each centre vertex is added, and are then used
		// as vertex indices for the cap triangles.
		int top = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { 0.5f, 0 }, null));
		int bottom = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, -1 }, new float[] { 0, 0, -1 },
				null, new float[] { 0.5f, 1 }, null));
		// Each of the u segments adds one top cap triangle, one bottom cap triangle and one side
		// quad between rim pairs i and i+1.
		for (int i = 0; i < u; i++) {
			o.triangle(i * 2, top, (i + 1) * 2);
			o.triangle(bottom, i * 2 + 1, i * 2 + 3);
			o.quad(i * 2 + 1, i * 2 + 3, i * 2, (i + 1) * 2);
		}
		o.end();
		return o;
	}

	/**
	 * Rings j = 1..v-1 sit at polar angle j·π/v, with z = cos and ring radius sin. Each ring has
	 * u+1 vertices, so ring j, step i is at index (j-1)(u+1)+i, and normals equal positions
	 * because the radius is 1. The poles are single vertices added afterwards. For u = 8, v = 6: 5
	 * rings of 9 vertices, 8 top fan triangles, 8 bottom fan triangles and 4 bands of 8 quads.
	 */
	public static VBO genSphere(int u, int v) {
		VBO o = new VBO(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false,
				false);
		for (int j = 1; j < v; j++) {
			for (int i = 0; i <= u; i++) {
				float z = (float) Math.cos(j * Math.PI / v);
				float w = (float) Math.sin(j * Math.PI / v);
				float x = (float) Math.cos(i * Math.PI * 2 / u) * w;
				float y = (float) -Math.sin(i * Math.PI * 2 / u) * w;
				o.addVertex(new Vertex(new float[] { x, y, z },
						new float[] { x, y, z }, null, new float[] { i / (float) u,
								j / (float) v }, null));
			}
		}
		int top = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, 1 }, new float[] { 0, 0, 1 },
				null, new float[] { 0.5f, 0 }, null));
		int bottom = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, -1 }, new float[] { 0, 0, -1 },
				null, new float[] { 0.5f, 1 }, null));
		// Band 0 joins the first ring to the top pole and band v-1 joins the last ring to the
		// bottom pole. Every other band joins the rings stored at rows j-1 and j.
		for (int j = 0; j < v; j++) {
			for (int i = 0; i < u; i++) {
				if (j == 0) {
					o.triangle(i, top, i + 1);
				} else if (j == v - 1) {
					o.triangle(bottom, (j - 1) * (u + 1) + i,
							(j - 1) * (u + 1) + i + 1);
				} else {
					o.quad(j * (u + 1) + i, j * (u + 1) + i + 1, (j - 1) * (u + 1)
							+ i, (j - 1) * (u + 1) + i + 1);
				}
			}
		}
		o.end();
		return o;
	}

	/*
	 * DRAWING SHORTCUTS
	 */

	public static void drawRectangle(float x1, float y1, float x2, float y2,
			String textureName, int subImage) {
		// A null name draws the rectangle untextured.
		Texture tex = null;
		if (textureName != null)
			tex = tex(textureName, subImage);
		drawRectangle(x1, y1, x2, y2, tex);
	}

	/**
	 * (x1, y1) gets texture coordinate (0, 0) and (x2, y2) gets (1, 1). The texture is enabled
	 * only when present and disabled again after glEnd.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2,
			Texture tex) {
		if (tex != null) {
			tex.enable(gl);
			tex.bind(gl);
		}
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0, 1);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(1, 1);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(1, 0);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
		if (tex != null)
			tex.disable(gl);
	}

	/**
	 * Same strip as above with caller-chosen texture coordinates, for drawing part of a texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2,
			float tx1, float ty1, float tx2, float ty2, Texture tex) {
		if (tex != null) {
			tex.enable(gl);
			tex.bind(gl);
		}
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
		if (tex != null)
			tex.disable(gl);
	}

	/**
	 * Quad sized in texels around (x, y, z), anchored at the origin point Tex.getOrigin returns
	 * for orientation. l and t are the distances from that point to the left and top edges, r and
	 * b to the right and bottom. subImage indexes the array directly, with no wrapping.
	 */
	public static void drawTexture(Tex tex, int subImage, float x, float y,
			float z, int orientation, float xscale, float yscale, float angle) {
		Texture texture = tex.tex[subImage];
		Point o = tex.getOrigin(orientation);
		int l = o.x;
		int t = o.y;
		int r = tex.getWidth() - l;
		int b = tex.getHeight() - t;

		// A negative scale on exactly one axis mirrors the quad, so the strip
		// order is flipped to keep the winding.
		boolean invert = (xscale < 0) ^ (yscale < 0);

		// (h1, v1) is the scaled quad x axis and (h2, v2) the perpendicular y axis; angle is in
		// radians. At angle 0 with scales 1, h1 = 1, v2 = 1 and the cross terms are 0, so the
		// first corner is (x - l, y - t). At π/2, (h1, v1) becomes (0, -1).
		float h1 = (float) Math.cos(angle);
		float v1 = (float) -Math.sin(angle);
		float h2 = -v1;
		float v2 = h1;
		h1 *= xscale;
		v1 *= xscale;
		h2 *= yscale;
		v2 *= yscale;

		texture.enable(gl);
		texture.bind(gl);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);

		if (!invert) {
			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(x - l * h1 - t * h2, y - l * v1 - t * v2, z);

			gl.glTexCoord2f(1, 0);
			gl.glVertex3f(x + r * h1 - t * h2, y + r * v1 - t * v2, z);
		}
		gl.glTexCoord2f(0, 1);
		gl.glVertex3f(x - l * h1 + b * h2, y - l * v1 + b * v2, z);

		gl.glTexCoord2f(1, 1);
		gl.glVertex3f(x + r * h1 + b * h2, y + r * v1 + b * v2, z);

		// Emitting the top pair last reverses the strip's winding, so front-face culling from
		// defaultSetup treats a mirrored quad like an unmirrored one.
		if (invert) {
			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(x - l * h1 - t * h2, y - l * v1 - t * v2, z);

			gl.glTexCoord2f(1, 0);
			gl.glVertex3f(x + r * h1 - t * h2, y + r * v1 - t * v2, z);
		}

		gl.glEnd();
		texture.disable(gl);
	}

	/*
	 * DEFAULTS FOR GRAPHICS CARD
	 */

	public static void defaultShading() {
		// Alpha blending plus color material, so the current glColor sets ambient and diffuse;
		// normals are renormalised after scaling. The specular, shininess, emission and ambient
		// values come from the static fields at call time.
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glShadeModel(GL2.GL_SMOOTH);
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specularColor, 0);
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specularWeight);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, emitColor, 0);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);
		gl.glLightModelf(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 1);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL,
				GL2.GL_SEPARATE_SPECULAR_COLOR);
		// Leaves white as the current colour, so later geometry is not tinted.
		gl.glColor4fv(WHITE, 0);
	}

	/**
	 * Assumes currentCullFace matches GL; from its initial 0 the first call selects GL_FRONT.
	 */
	public static void swapCullFace() {
		if (currentCullFace == GL.GL_FRONT) {
			currentCullFace = GL.GL_BACK;
			gl.glCullFace(currentCullFace);
		} else {
			currentCullFace = GL.GL_FRONT;
			gl.glCullFace(currentCullFace);
		}
	}

	public static void defaultSetup() {

		// Front faces are culled, and currentCullFace is synchronised here for swapCullFace.
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glCullFace(GL.GL_FRONT);
		currentCullFace = GL.GL_FRONT;

		gl.glEnable(GL2.GL_FOG);
		// Exponential-squared fog, whose strength depends only on the density and the distance
		// from the eye.
		gl.glFogi(GL2.GL_FOG_MODE, GL2.GL_EXP2);
		gl.glFogfv(GL2.GL_FOG_COLOR, new float[] { 0.33f, 0.65f, 0.85f, 1f }, 0);
		gl.glFogf(GL2.GL_FOG_DENSITY, 0.000035f);
		gl.glHint(GL2.GL_FOG_HINT, GL.GL_FASTEST);
		gl.glFogf(GL2.GL_FOG_START, 256);
		gl.glFogf(GL2.GL_FOG_END, Camera.zFar);
		gl.glEnable(GL2.GL_FOG);

		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
		gl.glClearDepth(1.0);
	}
	
	/**
	 * Scales element 10 of the current projection, its depth term, by 1 + epsilon. Depth values
	 * then shift as if geometry at eye depth pz were moved by delta, which keeps coplanar layers
	 * apart. delta = 0 gives epsilon 0 and an unchanged matrix. Must be paired with
	 * resetOffsetMatrix, and leaves GL in modelview mode.
	 */
	public static void loadOffsetMatrix(float delta, float pz){
		projMatrix = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projMatrix, 0);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		float epsilon = -2 * Camera.zFar * Camera.zNear * delta
				/ ((Camera.zFar + Camera.zNear) * pz * (pz + delta));
		float temp = projMatrix[10];
		projMatrix[10] *= 1 + epsilon;
		gl.glLoadMatrixf(projMatrix, 0);
		// Restoring the element keeps projMatrix equal to the unshifted projection for
		// resetOffsetMatrix.
		projMatrix[10] = temp;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}
	
	/**
	 * Reloads the projection saved by the last loadOffsetMatrix.
	 */
	public static void resetOffsetMatrix(){
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(projMatrix, 0);		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	/*
	 * LIGHTING FOR GRAPHICS CARD
	 */
	public static void enableLight(int lightIndex) {
		// Valid indices are 0..7, the size of lightEnabled.
		lightEnabled[lightIndex] = true;
		gl.glEnable(GL2.GL_LIGHT0 + lightIndex);
	}

	public static void disableLight(int lightIndex) {
		lightEnabled[lightIndex] = false;
		gl.glDisable(GL2.GL_LIGHT0 + lightIndex);
	}

	/**
	 * Only caches the vector in lightVector; nothing reaches GL until setLights.
	 */
	public static void setLight(int lightIndex, float x, float y, float z,
			float lightType) {
		lightVector[lightIndex * 4] = x;
		lightVector[lightIndex * 4 + 1] = y;
		lightVector[lightIndex * 4 + 2] = z;
		lightVector[lightIndex * 4 + 3] = lightType;
	}

	public static void setLightColor(int lightIndex, float[] color) {

		// Light ambient is black, so ambient comes only from the global ambientColor; one colour
		// drives both diffuse and specular.
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_AMBIENT, BLACK, 0);
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_DIFFUSE, color, 0);
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_SPECULAR, color, 0);
	}

	public static void setLightAttenuation(int lightIndex, float constant,
			float linear, float quadratic) {
		// GL applies attenuation only to positional lights, so these values have no effect on
		// directional ones.
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_CONSTANT_ATTENUATION,
				constant);
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_LINEAR_ATTENUATION,
				linear);
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_QUADRATIC_ATTENUATION,
				quadratic);
	}

	/**
	 * GL transforms GL_POSITION by the current modelview matrix, so this must run after the view
	 * transform is loaded for the lights to stay fixed in the world.
	 */
	public static void setLights() {
		for (int i = 0; i < 8; i++) {
			if (lightEnabled[i]) {
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_POSITION, lightVector,
						i * 4);
			}
		}
	}

	/**
	 * Writes w*h*3 bytes into buf in the per-pixel order TYPE_3BYTE_BGR stores them; buf needs
	 * that much room. A read failure is logged and nothing is written.
	 */
	public static void imageToByteBufferRGB(String fileName, ByteBuffer buf) {
		File f = new File(fileName);
		try {
			BufferedImage b = ImageIO.read(f);
			b = makeByteBGRCopy(b);
			int w = b.getWidth();
			int h = b.getHeight();
			byte[] data = new byte[w * h * 3];
			b.getRaster().getDataElements(0, 0, w, h, data);
			for (int i = 0; i < data.length; i++) {
				buf.put(data[i]);
			}
			b.flush();

		} catch (IOException e) {
			System.err.println("Image loading failure: " + fileName);
			e.printStackTrace();
		}
	}

	/**
	 * Each packed ARGB int is written as four bytes in R, G, B, A order: 0x80FF0000 becomes FF,
	 * 00, 00, 80. buf needs w*h*4 bytes free.
	 */
	public static void imageToByteBufferRGBA(String fileName, ByteBuffer buf) {
		File f = new File(fileName);
		try {
			BufferedImage b = ImageIO.read(f);
			b = makeARGBCopy(b);
			int w = b.getWidth();
			int h = b.getHeight();
			int[] data = new int[w * h];
			b.getRaster().getDataElements(0, 0, w, h, data);
			for (int i = 0; i < data.length; i++) {
				buf.put((byte) ((data[i] & 0x00FF0000) >>> 16));
				buf.put((byte) ((data[i] & 0x0000FF00) >>> 8));
				buf.put((byte) ((data[i] & 0x000000FF)));
				buf.put((byte) ((data[i] & 0xFF000000) >>> 24));
			}
			b.flush();

		} catch (IOException e) {
			System.err.println("Image loading failure: " + fileName);
			e.printStackTrace();
		}
	}

}
