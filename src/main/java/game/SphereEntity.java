/*
 * Base physics body shaped as a sphere: each step adds gravity to its speed, and the collision
 * methods resolve contact with points, spheres and triangles. collisionTriangle finds the closest
 * point on a triangle and passes it to collisionBall, which tests distance and calls collide;
 * collide places the body on the surface, cancels the normal part of the relative speed, applies
 * friction and turns the frame x, y, z so z follows the surface normal. collisionSphereEntity
 * separates two bodies by mass and then calls sphereEntityCollide on both.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.GFX;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;

public class SphereEntity extends Entity{

	//orientation
	public V3D x = new V3D(1, 0, 0), y = new V3D(0, 1, 0), z = new V3D(0, 0, 1), c0 = new V3D();
	//collision data
	public double radius;
	public double distTolerance;
	/**
	 * Set to 1 by collide; while it is 1, a new normal replaces z only if it points further up
	 * than the current z.
	 */
	public float gnd = 0;
	public double frict;
	/**
	 * The same V3D object as Main.gravity, so a change to that vector affects every body that
	 * shares it.
	 */
	public V3D gravity;
	public double scale;
	public double mass = 1;
	public double normalLog;
	
	public SphereEntity(V3D pos) {
		super(pos);
		frict = 1;
		normalLog = 0;
		distTolerance = 0;
		radius = 16;
		scale = radius;
		gravity = Main.gravity;
	}
	
	@Override
	public void step() {
		super.step();
		speed.add(gravity, Main.time);
	}
	
	@Override
	public void endStep() {
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4fv(color, 0);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(scale, scale, scale);
		GFX.unitSphere2.render();
		gl.glPopMatrix();
	}

	public void collide(V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction) {
		// Relative speed lets moving surfaces push the body; normalSpeed is positive when closing.
		// Example: speed (0,0,-3), still surface, normal (0,0,1) gives 3, and the add below sets z
		// speed to 0.
		referenceSpeed = speed.clone().sub(referenceSpeed);
		double normalSpeed = -normal.dot(referenceSpeed);
		pos = referencePoint.clone().add(normal, referenceRadius + radius);
		if(normalSpeed > 0)
			normalLog += normalSpeed;
		speed.add(normal, normalSpeed);
		double speedLen = speed.len();
		if((speedLen > 0 || !z.equals(normal)) && (gnd < 1.0f || normal.z() > z.z())) {
			z = normal;
			if(speedLen == 0) {
				// At rest the old x serves as a hint; if it lies along the new z its cross product
				// would vanish, so y is derived first instead.
				if(x.isMultipleOf(z)) {
					x.setCross(y, z);
					y.setCross(z, x).normalize();
					x.setCross(y, z);
				} else {
					y.setCross(z, x);
					x.setCross(y, z).normalize();
					y.setCross(z, x);
				}
			} else {
				x = speed.clone().multiply(1 / speedLen);
				y.setCross(z, x);
			}
		}
		gnd = 1.0f;
		// Friction scales with impact speed, so sliding without pressing adds none, and frict 0
		// turns it off for this body.
		speed.accelerate(-normalSpeed * friction * frict * Main.time);
	}
	
	public void collisionBall(V3D center, double ballRadius, V3D referenceSpeed, double ballFriction, boolean testWithSpeed) {
		V3D normal = pos.clone().sub(center);
		double dist = normal.len();
		normal.multiply(1 / dist);
		// With testWithSpeed the reach grows by the closing speed along the normal, catching
		// contacts the next step would pass through.
		if(dist <= ballRadius + radius + getDistTolerance(normal) + (testWithSpeed ? referenceSpeed.clone().sub(speed).dot(normal) : 0))
			collide(center, referenceSpeed, normal, ballRadius, ballFriction);
	}
	
	public void collisionSphereEntity(SphereEntity other) {
		V3D normal = pos.clone().sub(other.pos);
		double dist = normal.len();
		normal.multiply(1 / dist);
		double closingSpeed = other.speed.clone().sub(speed).dot(normal);
		if(dist <= other.radius + radius + closingSpeed) {
			double weight;
			// weight is this body's share of the midpoint. Mass 1 against 3 gives weight 1/6, so
			// this body moves 5/6 of the separation and the other 1/6; equal masses split it
			// evenly, and the centres end exactly two radii apart.
			if(other.mass > mass)
				weight = 0.5 * mass / other.mass;
			else
				weight = 1 - 0.5 * other.mass / mass;
			V3D centerPos = pos.clone().multiply(weight).add(other.pos, 1-weight);
			pos.set(centerPos).add(normal, (other.radius + radius) * (1-weight));
			other.pos.set(centerPos).add(normal, -(other.radius + radius) * weight);
			speed.add(normal, closingSpeed * (1-weight));
			other.speed.add(normal, -closingSpeed * (weight));
			sphereEntityCollide(other);
			other.sphereEntityCollide(this);
		}
	}
	
	public void sphereEntityCollide(SphereEntity other) {
		
	}
	
	protected double getDistTolerance(V3D normal) {
		return distTolerance;
	}

	public void collisionTriangle(V3D vertexA, V3D speedA, V3D vertexB, V3D speedB, V3D vertexC, V3D speedC, V3D normal, double triangleFriction) {
		V3D v0 = vertexC.clone().sub(vertexA);
		double sqLen0 = v0.sqLen();
	    V3D v1 = vertexB.clone().sub(vertexA);
	    double sqLen1 = v1.sqLen();
	    // Without a given normal it is the edge cross product, kept in c0, so the vertex order
	    // decides which side is front.
	    if(normal == null){
	    	c0.setCross(v0, v1).normalize();
	    	normal = c0;
	    }
	    V3D relativePos = pos.clone().sub(vertexA);
	    V3D pointOnPlane = pos.clone().add(normal, -normal.dot(relativePos));
	    V3D v2 = pointOnPlane.clone().sub(vertexA);
	    double dot00 = v0.dot(v0);
	    double dot01 = v0.dot(v1);
	    double dot02 = v0.dot(v2);
	    double dot11 = v1.dot(v1);
	    double dot12 = v1.dot(v2);
	    // u and v are barycentric weights of the projected point, u along A to C and v along A to
	    // B; inside needs both nonnegative and a sum of at most 1.
	    double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
	    double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
	    double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
	    boolean testWithSpeed = true;
	    V3D referenceSpeed;
	    V3D closestPoint;
	    if(u >= 0 && v >= 0 && u + v <= 1){
	    	referenceSpeed = speedA.clone().multiply(1-u-v).add(speedB.clone().multiply(v)).add(speedC.clone().multiply(u));
	    	closestPoint = pointOnPlane;
	    } else {
		    // Outside, the closest point is on the edge of the failing coordinate, its fraction
		    // clamped to [0,1] so points past an end snap to a vertex; edge contacts skip the
		    // speed extension.
		    if(v < 0){
		    	testWithSpeed = false;
		    	double c = Calc.limit(dot02 / sqLen0, 0, 1);
		    	referenceSpeed = speedA.clone().multiply(1-c).add(speedC.clone().multiply(c));
		    	closestPoint = vertexA.add(v0, c);
		    } else if(u < 0){
		    	testWithSpeed = false;
		    	double c = Calc.limit(dot12 / sqLen1, 0, 1);
		    	referenceSpeed = speedA.clone().multiply(1-c).add(speedB.clone().multiply(c));
		    	closestPoint = vertexA.add(v1, c);
		    } else {
		    	testWithSpeed = false;
		    	V3D vec = vertexC.sub(vertexB);
		    	double sqLen = vec.sqLen();
		    	double c = Calc.limit(vec.dot(pointOnPlane.clone().sub(vertexB)) / sqLen, 0, 1);
		    	referenceSpeed = speedB.clone().multiply(1-c).add(speedC.clone().multiply(c));
		    	closestPoint = vertexB.add(vec, c);
		    }
	    }
	    collisionBall(closestPoint, 0, referenceSpeed, triangleFriction, testWithSpeed);
	}

}
