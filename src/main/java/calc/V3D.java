/*
 * A mutable three-component vector of doubles held in p. Mutators write into p and return this, so
 * a chain such as multiply(1 - f).add(v, f) changes one vector step by step, and clone() is needed
 * wherever the original must stay unchanged. ZERO and Z are shared instances, so any mutator
 * called on them changes them for every user.
 */
package calc;

/**
 * A 3D vector of doubles. Mutators change this vector and return it, so calls chain.
 */
public class V3D{
	
	public static final V3D ZERO = new V3D(0, 0, 0);
	public static final V3D Z = new V3D(0, 0, 1);
	
	public double[] p;
	
	public V3D() {
		p = new double[3];
	}
	
	public V3D(double x, double y, double z) {
		p = new double[] {x, y, z};
	}
	
	public double x() { return p[0]; }
	public double y() { return p[1]; }
	public double z() { return p[2]; }
	public V3D x(double v) { p[0] = v; return this; }
	public V3D y(double v) { p[1] = v; return this; }
	public V3D z(double v) { p[2] = v; return this; }
	
	public V3D set(V3D v) {
		return set(v.p[0], v.p[1], v.p[2]);
	}
	
	public V3D set(double x, double y, double z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}
	
	public V3D add(V3D v) {
		return add(v.p[0], v.p[1], v.p[2]);
	}
	
	public V3D add(V3D v, double f) {
		return add(v.p[0] * f, v.p[1] * f, v.p[2] * f);
	}
	
	public V3D add(double x, double y, double z) {
		p[0] += x;
		p[1] += y;
		p[2] += z;
		return this;
	}
	
	public V3D addAllowNull(V3D v) {
		return v == null ? this : add(v);
	}
	
	public V3D sub(V3D v) {
		return add(-v.p[0], -v.p[1], -v.p[2]);
	}
	
	public V3D multiply(double f) {
		p[0] *= f;
		p[1] *= f;
		p[2] *= f;
		return this;
	}
	
	public V3D normalize() {
		double l = len();
		// A zero vector is returned unchanged instead of being divided by zero, which would fill
		// it with NaN.
		return l == 0 ? this : multiply(1 / l);
	}
	
	public V3D setCross(V3D a, V3D b) {
		return set(a.p[1] * b.p[2] - a.p[2] * b.p[1],
				a.p[2] * b.p[0] - a.p[0] * b.p[2],
				a.p[0] * b.p[1] - a.p[1] * b.p[0]);
	}
	
	//this = this * (1 - f) + v * f
	public V3D makeAverage(V3D v, double f) {
		// For example, this (0, 0, 0), v (4, 0, 0) and f 0.25 give multiply(0.75) and then add
		// 0.25 of v, which is (1, 0, 0).
		return multiply(1 - f).add(v, f);
	}
	
	//lengthens by a along the current direction; braking stops at zero
	public V3D accelerate(double a) {
		double l = len();
		if(l == 0) return this;
		// For example, at length 5 with a -8 the factor is max(0, -3) / 5 = 0, so the vector
		// becomes zero instead of pointing backwards; with a 2 it becomes 7/5 as long.
		return multiply(Math.max(0, l + a) / l);
	}
	
	//moves toward target by at most a, stopping on it
	public V3D accelerateTowards(V3D target, double a) {
		double d = distance(target);
		if(d <= a) return set(target);
		// target minus this, scaled by a / d, is a step of length a along the direction; the clone
		// keeps target itself unchanged.
		return add(target.clone().sub(this), a / d);
	}
	
	public double len() {
		return Math.sqrt(sqLen());
	}
	
	public double sqLen() {
		return dot(this);
	}
	
	public double dot(V3D v) {
		return p[0] * v.p[0] + p[1] * v.p[1] + p[2] * v.p[2];
	}
	
	//radians, 0..pi
	public double angle(V3D v) {
		double l = len() * v.len();
		if(l == 0) return 0;
		// The cosine is clamped because rounding can put it just outside -1..1, where acos gives
		// NaN.
		return Math.acos(Calc.limit(dot(v) / l, -1, 1));
	}
	
	public double distance(V3D v) {
		return Math.sqrt(sqDistance(v));
	}
	
	public double sqDistance(V3D v) {
		double dx = p[0] - v.p[0], dy = p[1] - v.p[1], dz = p[2] - v.p[2];
		return dx * dx + dy * dy + dz * dz;
	}
	
	/**
	 * This compares exactly, with no tolerance. It overloads equals instead of overriding
	 * equals(Object), so collections still compare V3D objects by identity.
	 */
	public boolean equals(V3D v) {
		return p[0] == v.p[0] && p[1] == v.p[1] && p[2] == v.p[2];
	}
	
	public boolean isZero() {
		return p[0] == 0 && p[1] == 0 && p[2] == 0;
	}
	
	//parallel, either way
	public boolean isMultipleOf(V3D v) {
		// The cross product is zero for parallel vectors and also when either vector is zero.
		return new V3D().setCross(this, v).isZero();
	}
	
	public V3D clone() {
		return new V3D(p[0], p[1], p[2]);
	}
	
	public float[] toFloat() {
		return new float[] {(float)p[0], (float)p[1], (float)p[2]};
	}
}
