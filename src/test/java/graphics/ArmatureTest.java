/*
 * Checks BVH loading, joining and mirroring in Armature, using small files written to a temporary
 * folder. bvh writes HEAD (a root with two arms) plus the given frames, and returns the name
 * relative to res/armature, the form the loader takes. a.bvh is written once before all tests and
 * reloaded by several of them.
 */
package graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmatureTest {
	@TempDir
	static Path dir;
	/**
	 * Root has six channels and each arm has three, so every frame line holds 6+3+3 = 12 values;
	 * the End Site adds no channels and no bone.
	 */
	static final String HEAD = "HIERARCHY\nROOT Root\n{\n\tOFFSET 0 0 1\n"
			+ "\tCHANNELS 6 Xposition Yposition Zposition Xrotation Yrotation Zrotation\n"
			+ "\tJOINT Arm.L\n\t{\n\t\tOFFSET 1 0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n"
			+ "\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 1 0 0\n\t\t}\n\t}\n"
			+ "\tJOINT Arm.R\n\t{\n\t\tOFFSET -1 0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n\t}\n}\nMOTION\n";

	static String bvh(String name, String frameTime, String... frames) throws Exception {
		Files.writeString(dir.resolve(name), HEAD + "Frames: " + frames.length + "\nFrame Time: " + frameTime + "\n"
				+ String.join("\n", frames) + "\n");
		return TestGL.from("res/armature", dir.resolve(name));
	}

	@BeforeAll
	static void write() throws Exception {
		// Frame 1 gives Root position (1,2,3) and rotations (10,20,30), Arm.L rotations
		// (40,50,60), and Arm.R rotations (-70,80,15).
		bvh("a.bvh", "0.04", "0 0 0 0 0 0 0 0 0 0 0 0", "1 2 3 10 20 30 40 50 60 -70 80 15");
	}

	@Test
	void parsesBonesChannelsAndFrames() throws Exception {
		Armature a = Armature.get(TestGL.from("res/armature", dir.resolve("a.bvh")));
		assertEquals(2, a.frames);
		assertEquals(0.04f, a.frameTime);
		// There are three bones, Root and the two arms; the End Site is not a bone.
		assertEquals(3, a.bones.length);
		Bone root = a.bones[0], l = a.bones[1], r = a.bones[2];
		assertSame(r, a.getBone("Arm.R"));
		assertSame(root, r.parent);
		assertSame(l, r.mirrorBone);
		assertEquals(6, root.getBlockSize());
		assertEquals(3, r.getBlockSize());
		// Arm.R's rest position adds its offset (-1,0,0) to Root's (0,0,1).
		assertArrayEquals(new float[] { -1, 0, 1 }, r.undeformedPosition);
		// The values come straight from frame 1: Root's z of 3 and z rotation of 30, Arm.L's x
		// rotation of 40, and Arm.R's x rotation of -70 and z rotation of 15.
		assertArrayEquals(new float[] { 3, 30, 40, -70, 15 },
				new float[] { root.getZ(1), root.getZRot(1), l.getXRot(1), r.getXRot(1), r.getZRot(1) });
	}

	@Test
	void joinedFramesFollowEachOtherAsPonyCountsThem() throws Exception {
		// Arm.R's x rotation counts 1 to 6 across the six input frames, so each joined frame shows
		// which input it came from.
		String[] in = { bvh("b.bvh", "0.04", "0 0 0 0 0 0 0 0 0 1 0 0", "0 0 0 0 0 0 0 0 0 2 0 0"),
				bvh("c.bvh", "0.5", "0 0 0 0 0 0 0 0 0 3 0 0"),
				bvh("d.bvh", "0.5", "0 0 0 0 0 0 0 0 0 4 0 0", "0 0 0 0 0 0 0 0 0 5 0 0", "0 0 0 0 0 0 0 0 0 6 0 0") };
		String out = TestGL.from("res/armature", dir.resolve("joined.bvh"));
		int[] sections = Armature.joinBVH(out, in);
		// joinBVH returns each input's frame count, in input order.
		assertArrayEquals(new int[] { 2, 1, 3 }, sections);
		Armature a = Armature.get(out);
		assertEquals(6, a.frames);
		// The joined file keeps the first input's frame time, 0.04, although the other inputs give
		// 0.5.
		assertEquals(0.04f, a.frameTime);
		Bone r = a.getBone("Arm.R");
		// sections[0] = 2 is the first frame of c.bvh (value 3), and 2+1 = 3 is the first frame of
		// d.bvh (value 4).
		assertEquals(3, r.getXRot(sections[0]));
		assertEquals(4, r.getXRot(sections[0] + sections[1]));
		assertEquals(6, r.getXRot(5));
	}

	@Test
	void mirroredLeftBoneIsTheRightOneReflected() throws Exception {
		Armature a = Armature.get(TestGL.from("res/armature", dir.resolve("a.bvh")));
		Bone l = a.getBone("Arm.L"), r = a.getBone("Arm.R");
		a.computeFrame(1, 1, false);
		// Root's current position is made of its three position channels in frame 1.
		assertArrayEquals(new float[] { 1, 2, 3 }, a.bones[0].currentPosition);
		// Arm.R's unmirrored result is kept as copies, to be compared with Arm.L after the
		// mirrored frame.
		float[][] rUnits = { r.units[0].clone(), r.units[1].clone(), r.units[2].clone() };
		float[] rPos = r.currentPosition.clone();
		// With mirroring on, Arm.L takes Arm.R's data. An entry flips sign when exactly one of its
		// indices is 0, so [0][1] and [1][0] flip while [0][0] and [1][2] keep their sign.
		a.computeFrame(1, 1, true);
		// reflection across x: S r S with S = diag(-1, 1, 1)
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 3; j++)
				assertEquals((i == 0) != (j == 0) ? -rUnits[i][j] : rUnits[i][j], l.units[i][j], 1e-5f);
		// Arm.L's position is Arm.R's with x negated.
		assertArrayEquals(new float[] { -rPos[0], rPos[1], rPos[2] }, l.currentPosition, 1e-5f);
	}

	@Test
	void sideBoneWithoutPartnerMirrorsItsOwnData() throws Exception {
		Files.writeString(dir.resolve("lone.bvh"), "HIERARCHY\nROOT Root\n{\n\tOFFSET 0 0 0\n"
				+ "\tCHANNELS 6 Xposition Yposition Zposition Xrotation Yrotation Zrotation\n"
				+ "\tJOINT Tail.L\n\t{\n\t\tOFFSET 1 0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n\t}\n}\n"
				+ "MOTION\nFrames: 1\nFrame Time: 0.04\n0 0 0 0 0 0 0 0 30\n");
		Armature a = Armature.get(TestGL.from("res/armature", dir.resolve("lone.bvh")));
		// Frame 0 holds only Tail.L's 30 degree z rotation, and mirroring is on with no Tail.R to
		// take data from.
		a.computeFrame(0, 1, true);
		Bone t = a.getBone("Tail.L");
		// its own 30 degrees about z, turned the other way, and its offset across x
		assertArrayEquals(new float[] { (float) Math.sqrt(.75), .5f, 0 }, t.units[0], 1e-5f);
		assertArrayEquals(new float[] { -1, 0, 0 }, t.currentPosition, 1e-5f);
	}

	@Test
	void softCopyHasItsOwnPostMatrix() throws Exception {
		Armature a = Armature.get(TestGL.from("res/armature", dir.resolve("a.bvh")));
		// The copy's Arm.R gets a swapped post matrix, while the original's first row stays
		// (1,0,0).
		a.softCopy().getBone("Arm.R").copyPostMatrix(new float[][] { { 0, 1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } });
		assertArrayEquals(new float[] { 1, 0, 0 }, a.getBone("Arm.R").postMatrix[0]);
	}
}
