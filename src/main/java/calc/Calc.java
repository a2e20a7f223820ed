package calc;

/**
 * Static math helpers. Matrices are float[3][3], row-major: m[row][column].
 */
public class Calc{
	
	public static double log2(double x) {
		// log2(0) is negative infinity and a negative x gives NaN.
		return Math.log(x) / Math.log(2);
	}
	
	public static double toRad(double deg) {
		return deg * Math.PI / 180;
	}
	
	public static double toDeg(double rad) {
		return rad * 180 / Math.PI;
	}
	
	public static double limit(double v, double min, double max) {
		return v < min ? min : v > max ? max : v;
	}
	
	//wraps v into [min, max)
	public static int cyclic(int v, int min, int max) {
		// For example, cyclic(7, 2, 5) = 2 + cyclic(5, 3) = 4.
		return min + cyclic(v - min, max - min);
	}
	
	//wraps v into [0, length), negative v included
	public static int cyclic(int v, int length) {
		// Java's % keeps the sign of v: -1 % 4 is -1, which becomes 3.
		int r = v % length;
		return r < 0 ? r + length : r;
	}
	
	public static double dist(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}
	
	public static double dist(double x, double y, double z) {
		return Math.sqrt(x * x + y * y + z * z);
	}
	
	public static double dist(double x1, double y1, double x2, double y2) {
		return dist(x2 - x1, y2 - y1);
	}
	
	//direction from the first point to the second, counted with y pointing down
	public static double dir(double x1, double y1, double x2, double y2) {
		// y1 - y2 because y grows downward. A second point straight above gives pi/2.
		return Math.atan2(y1 - y2, x2 - x1);
	}
	
	//the floats in a line separated by runs of spaces or tabs
	public static float[] getFloatArray(String line) {
		line = line.trim();
		if(line.isEmpty()) return new float[0];
		// The trim above keeps a leading blank from producing an empty first token.
		String[] s = line.split("[ \t]+");
		float[] r = new float[s.length];
		for(int i = 0; i < s.length; i++) r[i] = Float.parseFloat(s[i]);
		return r;
	}
	
	//a new array a * fa + b * fb
	public static float[] add(float[] a, float fa, float[] b, float fb) {
		// The length comes from a, so b must be at least as long.
		float[] r = new float[a.length];
		for(int i = 0; i < r.length; i++) r[i] = a[i] * fa + b[i] * fb;
		return r;
	}
	
	//m * v as a new array
	public static float[] rotationMatrixPostMultiply(float[][] m, float[] v) {
		return rotationMatrixPostMultiplyOpt(m, v.clone());
	}
	
	//writes m * v into v
	public static float[] rotationMatrixPostMultiplyOpt(float[][] m, float[] v) {
		// x, y and z are saved first because v is overwritten while they are still needed.
		float x = v[0], y = v[1], z = v[2];
		for(int i = 0; i < 3; i++) v[i] = m[i][0] * x + m[i][1] * y + m[i][2] * z;
		return v;
	}
	
	/**
	 * The result goes into a new array, so the Opt variants may write it back into a or b.
	 */
	private static float[][] multiply3(float[][] a, float[][] b) {
		float[][] r = new float[3][3];
		for(int i = 0; i < 3; i++) for(int j = 0; j < 3; j++) {
			r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
		}
		return r;
	}
	
	private static float[][] copy3(float[][] src, float[][] dst) {
		for(int i = 0; i < 3; i++) System.arraycopy(src[i], 0, dst[i], 0, 3);
		return dst;
	}
	
	//writes a * b into a
	public static float[][] matrixMultiply3OptFirst(float[][] a, float[][] b) {
		return copy3(multiply3(a, b), a);
	}
	
	//writes a * b into b
	public static float[][] matrixMultiply3OptLast(float[][] a, float[][] b) {
		return copy3(multiply3(a, b), b);
	}
	
	public static float[][] transpose3(float[][] m) {
		float[][] r = new float[3][3];
		for(int i = 0; i < 3; i++) for(int j = 0; j < 3; j++) r[i][j] = m[j][i];
		return r;
	}
	
	//rotation about z, as Bone.rotateZ builds it
	public static float[][] makeZMatrix(double angle) {
		float c = (float)Math.cos(angle), s = (float)Math.sin(angle);
		// Turns x toward y for a positive angle, with column vectors.
		return new float[][] {{c, -s, 0}, {s, c, 0}, {0, 0, 1}};
	}
	
	//rotation by angle about the unit axis
	public static float[][] makeEulerMatrix(float[] axis, float angle) {
		// The axis must have unit length, or the result is not a rotation.
		float c = (float)Math.cos(angle), s = (float)Math.sin(angle), t = 1 - c;
		float x = axis[0], y = axis[1], z = axis[2];
		return new float[][] {
			{t*x*x + c, t*x*y - s*z, t*x*z + s*y},
			{t*x*y + s*z, t*y*y + c, t*y*z - s*x},
			{t*x*z - s*y, t*y*z + s*x, t*z*z + c}};
	}
	
	//writes Rx(x) * Ry(y) * Rz(z) into out, in radians; mirror negates the y and z angles as Bone.compute does
	public static float[][] makeXYZMatrixOpt(float x, float y, float z, boolean mirror, float[][] out) {
		float cx = (float)Math.cos(x), sx = (float)Math.sin(x);
		float cy = (float)Math.cos(y), sy = (float)Math.sin(y);
		float cz = (float)Math.cos(z), sz = (float)Math.sin(z);
		if(mirror) {
			sy = -sy;
			sz = -sz;
		}
		// The cosines are even, so negating the sines is the same as negating the y and z angles.
		out[0][0] = cy*cz;
		out[0][1] = -cy*sz;
		out[0][2] = sy;
		out[1][0] = cx*sz + sy*cz*sx;
		out[1][1] = cx*cz - sx*sy*sz;
		out[1][2] = -sx*cy;
		out[2][0] = sx*sz - sy*cz*cx;
		out[2][1] = sx*cz + cx*sy*sz;
		out[2][2] = cx*cy;
		return out;
	}
}
