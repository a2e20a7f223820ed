/*
 * One joint of a BVH skeleton. It stores its rest offset and its per-frame channel values, packed
 * as blockSize floats per frame: position triple first if present, then rotation, then scale. Its
 * current pose is a 3x3 basis, units, plus a position relative to the armature. compute builds
 * that pose for a frame from this bone's data or its mirror's, composes it with the parent's
 * already computed pose, and can blend it with the previous pose. transformTo and getPositionFor
 * then map rest-pose points into the posed space.
 */
package graphics;

import calc.Calc;

public class Bone{
	
	/**
	 * Multiplying degrees by this gives radians, used for the BVH channel angles in compute.
	 */
	static final float toRad = (float) (Math.PI / 180);
	
	public Bone parent;
	public Bone mirrorBone;
	public Armature armature;
	
	public String name;
	public int index;
	
	public float[] undeformedPosition;	//position in posemode rest pose
	public float[] offsetFromParent;	//position of bone relative to parent when fully assembled
	public float[] currentPosition;		//current computed position, relative to armature
	/**
	 * relativeUnits composes this bone's rotation with the parent's basis. mirrorPosition negates
	 * the x of the offset when a mirrored frame is computed.
	 */
	public boolean relativeUnits, mirrorPosition;
	float[] data;									//bvh animation data;
	boolean posData, rotData, scaData;
	public float scale;
	
	public float[][] units;		//current rotation, expressed as unit vectors
	float[][] oldUnits;
	
	public float[][] postMatrix;
	public boolean usePostMatrix;
	public float[] postOffset;
	public boolean usePostOffset;
	
	/**
	 * Floats per frame in data: 3 for each enabled channel group, from 0 to 9.
	 */
	private int blockSize;
	/**
	 * Write cursor into data, advanced by addData during loading.
	 */
	private int currentDataPosition;
	
	
	
	public Bone(Armature armature, Bone parent, String name, int index) {
		
		this.armature = armature;
		this.parent = parent;
		this.name = name;
		this.index = index;
		blockSize = 0;
		
		units = new float[][] {{1,0,0},{0,1,0},{0,0,1}};
		oldUnits = new float[][] {{1,0,0},{0,1,0},{0,0,1}};
		postMatrix = new float[][] {{1,0,0},{0,1,0},{0,0,1}};
		usePostMatrix = false;
		postOffset = new float[] {0, 0, 0};
		usePostOffset = false;
		offsetFromParent = new float[] {0, 0, 0};
		currentPosition = new float[] {0, 0, 0};
		posData = false;
		rotData = false;
		scaData = false;
		data = null;
		scale = 1;
		relativeUnits = true;
		mirrorPosition = true;
		
		
	}
	
	
	//this constructor returns a new Bone but with previously loaded bvh data from another src Bone
	//the armature, bones, and their files are only loaded once, full copies of the bone arrays to be
	//animated are created with the 'softCopy()' method using this constructor.
	public Bone(Armature armature, Bone parent, Bone dataSrc){
		
		this.parent = parent;
		mirrorBone = null;
		this.armature = armature;
		
		name = dataSrc.name;
		index = dataSrc.index;
		// The per-instance pose arrays and the rows of postMatrix are cloned, but data and
		// postOffset are shared with the source bone.
		undeformedPosition = dataSrc.undeformedPosition.clone();
		offsetFromParent = dataSrc.offsetFromParent.clone();
		currentPosition = dataSrc.currentPosition.clone();
		relativeUnits = dataSrc.relativeUnits;
		mirrorPosition = dataSrc.mirrorPosition;
		data = dataSrc.data;
		posData = dataSrc.posData;
		rotData = dataSrc.rotData;
		scaData = dataSrc.scaData;
		scale = dataSrc.scale;
		
		units = new float[3][];
		units[0] = dataSrc.units[0].clone();
		units[1] = dataSrc.units[1].clone();
		units[2] = dataSrc.units[2].clone();
		oldUnits = new float[3][];
		oldUnits[0] = units[0].clone();
		oldUnits[1] = units[1].clone();
		oldUnits[2] = units[2].clone();
		postMatrix = new float[][] {dataSrc.postMatrix[0].clone(), dataSrc.postMatrix[1].clone(), dataSrc.postMatrix[2].clone()};
		usePostMatrix = dataSrc.usePostMatrix;
		postOffset = dataSrc.postOffset;
		usePostOffset = dataSrc.usePostOffset;
		blockSize = dataSrc.blockSize;
		currentDataPosition = dataSrc.currentDataPosition;
	}
	
	
	/**
	 * The rest position accumulates the parent's rest position, so the parent's offset must be set
	 * first. A parent at (0,10,0) with offset (2,0,0) gives (2,10,0).
	 */
	public void setOffsetFromParent(float[] offset) {
		if(parent == null) {
			undeformedPosition = offset;
		}
		else {
			undeformedPosition = Calc.add(parent.undeformedPosition, 1, offset, 1);
		}
		offsetFromParent = offset;
	}
	
	public void enablePosData() {
		// Enabling a channel group twice does not grow the block.
		if(!posData) blockSize += 3;
		posData = true;
	}
	
	public void enableRotData() {
		if(!rotData) blockSize += 3;
		rotData = true;
	}
	
	public void enableScaData() {
		if(!scaData) blockSize += 3;
		scaData = true;
	}
	
	/**
	 * Multiplies the current GL matrix by one whose 3x3 part is units, written column by column
	 * for OpenGL's column-major order. Its translation is currentPosition plus v, as updated in
	 * place by the Calc call. Geometry drawn at the local origin afterwards lands where
	 * getPositionFor(refPosition) points.
	 */
	public void transformTo(float[] refPosition) {
		float[] v = {refPosition[0] - undeformedPosition[0],
					 refPosition[1] - undeformedPosition[1],
					 refPosition[2] - undeformedPosition[2]};
		Calc.rotationMatrixPostMultiplyOpt(units, v);
		GFX.gl.glMultMatrixf(new float[] {	units[0][0], units[1][0], units[2][0], 0,
									units[0][1], units[1][1], units[2][1], 0,
									units[0][2], units[1][2], units[2][2], 0,
									currentPosition[0] + v[0], currentPosition[1] + v[1], currentPosition[2] + v[2], 1}, 0);
	}
	
	/**
	 * Maps a rest-pose point to its posed position: the offset from the rest position is
	 * transformed by units, then added to the current position.
	 */
	public float[] getPositionFor(float[] refPosition) {
		float[] v = {refPosition[0] - undeformedPosition[0],
					 refPosition[1] - undeformedPosition[1],
					 refPosition[2] - undeformedPosition[2]};
		Calc.rotationMatrixPostMultiplyOpt(units, v);
		v[0] += currentPosition[0];
		v[1] += currentPosition[1];
		v[2] += currentPosition[2];
		return v;
	}
	
	public void rotateZ(double rads) {
		float cz = (float) Math.cos(rads), sz = (float) Math.sin(rads);
		// Builds a standard rotation of rads about the z axis, which Calc.matrixMultiply3OptFirst
		// folds into units.
		float[][] rz = {{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
		Calc.matrixMultiply3OptFirst(units, rz);
	}
	
	public void compute(int frame, float interpolate, boolean mirror) {
		
		// The previous basis is copied by value because the rows of units are overwritten below.
		// oldPosition keeps only the old array, so blending relies on currentPosition being
		// replaced by a different array.
		for(int i = 0; i < 3; i++) System.arraycopy(units[i], 0, oldUnits[i], 0, 3);
		float[] oldPosition = currentPosition;
		float[] add;
		Bone b = null;
		// Mirrored frames read the opposite-side bone's channels. For a bone without a
		// counterpart, mirrorBone is this bone itself, or it is null and this bone's own data is
		// used.
		if(mirror && mirrorBone != null) b = mirrorBone; else b = this;
		// The frame's block starts at blockSize * frame. With a block of 6 and frame 10, position
		// is at 60–62 and rotation at 63–65.
		int off = b.blockSize * frame;
		if(posData) {
			add = new float[] {b.data[off], b.data[off + 1], b.data[off + 2]};
			off += 3;
		}
		else {
			// The offset is cloned because add may be negated and becomes currentPosition for a
			// root.
			add = b.offsetFromParent.clone();
		}
		float cx = (float)Math.cos(b.data[off] * toRad), sx = (float)Math.sin(b.data[off] * toRad);
		float cy = (float)Math.cos(b.data[off + 1] * toRad), sy = (float)Math.sin(b.data[off + 1] * toRad);
		float cz = (float)Math.cos(b.data[off + 2] * toRad), sz = (float)Math.sin(b.data[off + 2] * toRad);
		// Negating the y and z sines mirrors the rotation across the x axis, paired with negating
		// add[0] below.
		if(mirror) {
			sy *= -1f;
			sz *= -1f;
		}
		
		//rotation matrix built from the frame's x, y and z angles
		units[0][0] = cy*cz;
		units[0][1] = -cy*sz;
		units[0][2] = sy;
		
		units[1][0] = cx*sz + sy*cz*sx;
		units[1][1] = cx*cz - sx*sy*sz;
		units[1][2] = -sx*cy;
		
		units[2][0] = sx*sz - sy*cz*cx;
		units[2][1] = sx*cz + cx*sy*sz;
		units[2][2] = cx*cy;

		if(usePostMatrix) Calc.matrixMultiply3OptLast(postMatrix, units);
		if(mirror && mirrorPosition) add[0] *= -1;
		// Scaling the basis also scales children's offsets, because each child's position is
		// computed through parent.units.
		if(scale != 1) for(int i = 0; i < 3; i++) {
			for(int j = 0; j < 3; j++) {
				units[i][j] *= scale;
			}
		}
		
		if(parent == null) {
			currentPosition = add;
		}
		else {
			// Child positions are built from the parent's units and currentPosition for this
			// frame, so the parent must already be computed.
			if(relativeUnits) Calc.matrixMultiply3OptLast(parent.units, units);
			currentPosition = Calc.add(parent.currentPosition, 1, Calc.rotationMatrixPostMultiply(parent.units, add), 1);
		}
		
		// Each basis column is blended linearly with its old value and rescaled to the freshly
		// computed column's length. At 0.5 between (1,0,0) and (0,1,0), the blend (0.5,0.5,0)
		// becomes about (0.707,0.707,0). A zero-length blend keeps the old column. An interpolate
		// of 1 skips all blending.
		if(interpolate != 1) {
			for(int i = 0; i < 3; i++) {
				float len = 0;
				float oldLen = 0;
				for(int j = 0; j < 3; j++) {
					oldLen += units[j][i] * units[j][i];
					units[j][i] = units[j][i] * interpolate + oldUnits[j][i] * (1 - interpolate);
					len += units[j][i] * units[j][i];
				}
				oldLen = (float) Math.sqrt(oldLen);
				len = (float) Math.sqrt(len);
				if(len != 0) {
					for(int j = 0; j < 3; j++) {
						units[j][i] *= oldLen / len;
					}
				}
				else {
					units[2][i] = oldUnits[2][i];
					units[1][i] = oldUnits[1][i];
					units[0][i] = oldUnits[0][i];
				}
				currentPosition[i] = currentPosition[i] * interpolate + oldPosition[i] * (1 - interpolate);
			}
			
		}
		// The post offset is added after blending, directly in armature space.
		if(usePostOffset) {
			currentPosition[0] += postOffset[0];
			currentPosition[1] += postOffset[1];
			currentPosition[2] += postOffset[2];
		}
	}
	
	public String toString() {
		return name + ", ";
	}
	
	public void setFrameNumber(int frames) {
		// This must run after all CHANNELS lines so that blockSize is final; the array holds
		// frames * blockSize floats.
		data = new float[frames * blockSize];
		currentDataPosition = 0;
	}
	
	public void addData(float[] data, int position) {
		// Called once per motion row, in frame order, to copy this bone's slice of the row.
		System.arraycopy(data, position, this.data, currentDataPosition, blockSize);
		currentDataPosition += blockSize;
	}
	
	public void setPositionData(int frame, float x, float y, float z) {
		if(!posData) System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		data[off] = x;
		data[off + 1] = y;
		data[off + 2] = z;
	}
	
	public void setRotationData(int frame, float x, float y, float z) {
		if(!rotData) System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		// Rotation follows the position triple inside each block, so it starts 3 floats later when
		// position data exists.
		if(posData) off += 3;
		data[off] = x;
		data[off + 1] = y;
		data[off + 2] = z;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public void findMirror() {
		// Bones ending in .R and .L pair with each other, and other names mirror themselves. A
		// missing counterpart leaves the mirror null. boneMap must be complete first.
		if(name.endsWith(".R")) mirrorBone = armature.getBone(name.substring(0, name.length() - 2) + ".L");
		else if(name.endsWith(".L")) mirrorBone = armature.getBone(name.substring(0, name.length() - 2) + ".R");
		else mirrorBone = this;
	}
	
	public float getX(int frame) {
		if(!posData) System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off];
	}
	
	public float getY(int frame) {
		if(!posData) System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off + 1];
	}
	
	public float getZ(int frame) {
		if(!posData) System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off + 2];
	}
	
	public float getXRot(int frame) {
		if(!rotData) System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if(posData) off += 3;
		return data[off];
	}
	
	public float getYRot(int frame) {
		if(!rotData) System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if(posData) off += 3;
		return data[off + 1];
	}
	
	public float getZRot(int frame) {
		if(!rotData) System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if(posData) off += 3;
		return data[off + 2];
	}
	
	public boolean hasPosData() {
		return posData;
	}
	
	/**
	 * Values are copied into the existing rows, which each copy owns after the clone in the
	 * copying constructor.
	 */
	public void copyPostMatrix(float[][] src) {
		for(int i = 0; i < 3; i++) {
			System.arraycopy(src[i], 0, postMatrix[i], 0, 3);
		}
	}



}
