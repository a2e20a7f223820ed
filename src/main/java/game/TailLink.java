/*
 * A chain of light spheres that hangs a tail from a parent body and drives the armature bones that
 * follow it. The first constructor call builds the whole chain recursively, filling the given
 * array and linking prev and next. Each step applies gravity through the base class, keeps the
 * link near maxDist from the one before, then writes its position relative to the parent and an
 * orthonormal frame into its bone.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;

import javax.media.opengl.GL2;

import main.Main;

public class TailLink extends SphereEntity{

	public SphereEntity prev, next, parentObject;
	public int tailIndex;
	public Bone tailBone;
	public double collisionHardness;
	public V3D c0, c1, c2;
	double maxDist;
	
	public TailLink(V3D pos, int index, TailLink[] tail, int depth, int maxDist, Armature tailArmature, int boneIndex, SphereEntity parent) {
		super(pos);
		// The head link has no gravity, and with no prev it is skipped by stringPhysics.
		if(index == 0)
			gravity = V3D.ZERO;
		c0 = new V3D();
		c1 = new V3D();
		c2 = new V3D();
		visible = false;
		radius = 1.0;
		distTolerance = 0;
		collisionHardness = 1;
		frict = 0;
		setDepth(depth);
		prev = null;
		next = null;
		parentObject = parent;
		this.maxDist = maxDist;
		if(boneIndex < tailArmature.bones.length) {
			tailBone = tailArmature.bones[boneIndex];
		} else {
			tailBone = null;
		}
		tailIndex = index;
		tail[index] = this;
		if(tailIndex + 1 < tail.length) {
			// Each new link starts one unit lower in y, one depth lower and on the next bone,
			// until the array is full.
			next = new TailLink(pos.clone().add(0.0, -1.0, 0.0), tailIndex+1, tail, depth - 1, maxDist, tailArmature, boneIndex+1, parent);
			((TailLink)next).prev = this;
		}
	}
	
	@Override
	public void step() {
		super.step();
		stringPhysics();
		updateBone();
	}
	
	public void stringPhysics() {
		if(prev != null && prev instanceof TailLink) {
			// Quadratic drag: at speed 16 the value passed is -0.5 times the frame time.
			speed.accelerate(Main.time * (-Math.pow(speed.len(), 2) / 512.0));
			// The link after the head is held at exactly maxDist with its stretching speed
			// removed; later links lean 5% toward prev's y axis and are pulled back only when
			// stretched.
			if(((TailLink)prev).prev == null) {
				c0.set(pos).add(prev.pos, -1);
				V3D diff = c0;
				diff.normalize();
				c1.set(speed).add(prev.speed, -1);
				V3D diffSpeed = c1;
				double diffDot = diffSpeed.dot(diff);
				pos.set(prev.pos).add(diff, maxDist);
				speed.add(diff, -diffDot);
			} else {
				speed.makeAverage(prev.y, 0.05);
				c0.set(pos).add(prev.pos, -1);
				V3D diff = c0;
				double dist = diff.len();
				diff.normalize();
				c1.set(speed).add(prev.speed, -1);
				V3D diffSpeed = c1;
				double diffDot = diffSpeed.dot(diff);
				if(dist > maxDist) {
					pos.makeAverage(c2.set(prev.pos).add(diff, maxDist), 0.95);
					prev.pos.makeAverage(c2.set(pos).add(diff, -maxDist), 0.95);
					prev.speed.add(diff, diffDot * 0.95);
					speed.add(diff, -diffDot * 0.95);
					speed.accelerate(-0.01 * speed.sqLen());
				}
			}
		}
	}

	public void updateBone() {
		if(tailBone != null) {
			// Bone positions are in the parent's scaled space: an offset of (0,-32,0) from a
			// parent of scale 16 becomes (0,-2,0).
			tailBone.currentPosition = c0.set(pos).sub(parentObject.pos).multiply(1/parentObject.scale).toFloat();
			y.makeAverage(c0.set(next.pos).add(pos, -1).normalize(), 0.5);
			if(prev != null && prev instanceof TailLink) {
				// 2/tailIndex is integer division: 2 at index 1, 1 at index 2 and 0 from index 3
				// on, so the parent's z only steers the first two links.
				z.makeAverage(c0.set(prev.z).add(prev.y, 0.25).add(parentObject.z, 2/tailIndex), 0.25);
			} else {
				z.makeAverage(parentObject.z, 0.5);
			}
			// The two cross products give an orthonormal frame that keeps y and bends z as little
			// as needed; the transpose turns the three axes from rows into columns.
			x.setCross(y, z);
			x.normalize();
			z.setCross(x, y);
			z.normalize();
			tailBone.units[0] = x.toFloat();
			tailBone.units[1] = y.toFloat();
			tailBone.units[2] = z.toFloat();
			tailBone.units = Calc.transpose3(tailBone.units);
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(3, 3, 3);
		gl.glPopMatrix();
		if(next != null) {
			gl.glBegin(GL2.GL_LINE_STRIP);
				gl.glVertex3d(pos.x(), pos.y(), pos.z());
				gl.glVertex3d(next.pos.x(), next.pos.y(), next.pos.z());
			gl.glEnd();
		}
	}
	
	@Override
	public void collide(V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction) {
		// Unlike the base version there is no friction or frame change: position is blended by
		// collisionHardness, and speed only gains the normal part while closing.
		c0.set(speed).add(referenceSpeed, -1);
		V3D speedDiff = c0;
		double normalSpeed = -normal.dot(speedDiff);
		pos.makeAverage(c1.set(referencePoint).add(normal, referenceRadius + radius), collisionHardness);
		if(normalSpeed > 0)
			speed.add(normal, normalSpeed);
	}
	
	public void updatePosition(double x, double y, double z) {
		// Speed becomes the jump to the target and pos is set that speed times the frame time
		// behind it: from x 10 to 14 with time 0.5, speed is 4 and x becomes 12.
		speed.x(x - pos.x());
		speed.y(y - pos.y());
		speed.z(z - pos.z());
		pos.x(x - speed.p[0] * Main.time);
		pos.y(y - speed.p[1] * Main.time);
		pos.z(z - speed.p[2] * Main.time);
	}
	
}
