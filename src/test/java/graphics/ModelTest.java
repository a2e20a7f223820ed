/*
 * Loads a small OBJ and BVH to check skinning by group, polygon triangulation and buffer ownership
 * between VBOs. Setup creates a GL context, writes both files, and keeps the OBJ's name relative
 * to res/models. The OBJ has one triangle outside any group, one triangle in group Arm, and a
 * pentagon in group Nose, whose vertices start at 0, 3 and 6 in the vertex data.
 */
package graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.media.opengl.GL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelTest {
	@TempDir
	static Path dir;
	static String obj;

	@BeforeAll
	static void setUp() throws Exception {
		TestGL.init();
		// Root moves up 5; Arm, 1 along x from Root, turns 180 degrees about z.
		Files.writeString(dir.resolve("t.bvh"), "HIERARCHY\nROOT Root\n{\n\tOFFSET 0 0 0\n"
				+ "\tCHANNELS 6 Xposition Yposition Zposition Xrotation Yrotation Zrotation\n"
				+ "\tJOINT Arm\n\t{\n\t\tOFFSET 1 0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n\t}\n}\n"
				+ "MOTION\nFrames: 1\nFrame Time: 0.04\n0 0 5 0 0 0 0 0 180\n");
		Files.writeString(dir.resolve("t.obj"), "v 2 0 0\nv 2 1 0\nv 2 0 1\n"
				+ "v 0 0 0\nv 2 0 0\nv 3 1 0\nv 2 2 0\nv 0 2 0\nvn 1 0 0\n"
				+ "f 1//1 2//1 3//1\ng Arm\nf 1//1 2//1 3//1\ng Nose\nf 4 5 6 7 8\n");
		obj = TestGL.from("res/models", dir.resolve("t.obj"));
	}

	/**
	 * Each vertex takes 8 floats, with its position at offset 0 and its normal at offset 3; three
	 * floats are copied out.
	 */
	static float[] at(float[] data, int vertex, int offset) {
		return Arrays.copyOfRange(data, vertex * 8 + offset, vertex * 8 + offset + 3);
	}

	@Test
	void verticesFollowTheirGroupsBone() {
		Armature armature = Armature.get(TestGL.from("res/armature", dir.resolve("t.bvh")));
		armature.computeFrame(0, 1, false);
		Model model = Model.get(obj, armature);
		model.extendAlongNormals(0.5f);
		model.updateToArmature();
		float[] d = model.vbo.getVData();
		// outside a group, and in a group no bone is named after: the first bone, Root
		assertArrayEquals(new float[] { 2, 0, 5 }, at(d, 0, 0), 1e-5f);
		assertArrayEquals(new float[] { 0, 0, 5 }, at(d, 6, 0), 1e-5f);
		// group Arm: (2,1,0) is (1,1,0) from Arm's rest, turned to (-1,-1,0) from Arm at (1,0,5)
		assertArrayEquals(new float[] { 0, -1, 5 }, at(d, 4, 0), 1e-5f);
		// The normal (1,0,0) turns 180 degrees with Arm, to (-1,0,0).
		assertArrayEquals(new float[] { -1, 0, 0 }, at(d, 4, 3), 1e-5f);
	}

	@Test
	void polygonIsSplitIntoTriangles() {
		Model model = Model.get(obj, null);
		float[] d = model.vbo.getVData();
		int[] index = model.parts[0].iData;
		// The two triangles give 3 indices each, and the pentagon gives 9 for its three triangles.
		assertEquals(3 + 3 + 9, index.length);
		// the pentagon's three triangles keep its winding and together cover its area of 5
		float doubleArea = 0;
		for (int i = 6; i < index.length; i += 3) {
			float[] a = at(d, index[i], 0), b = at(d, index[i + 1], 0), c = at(d, index[i + 2], 0);
			// z is the 2D cross product of two edges: twice the signed area, positive for
			// counter-clockwise winding.
			float z = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
			assertTrue(z > 0);
			doubleArea += z;
		}
		// The pentagon (0,0),(2,0),(3,1),(2,2),(0,2) has the shoelace sum 0+2+4+4+0 = 10, twice
		// its area of 5.
		assertEquals(10, doubleArea, 1e-5f);
	}

	@Test
	void disposingAPartKeepsTheSharedVertices() {
		// part is built on data's vertices, with its own index buffer.
		VBO data = Model.get(obj, null).vbo, part = new VBO(data, GL.GL_TRIANGLES);
		part.addIndex(0);
		part.end();
		part.dispose(GFX.gl);
		// Disposing part deletes only its own index buffer; data's vertex buffer stays.
		assertTrue(GFX.gl.glIsBuffer(data.vbo));
		assertFalse(GFX.gl.glIsBuffer(part.ibo));
	}
}
