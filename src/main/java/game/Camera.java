package game;

import calc.V3D;

import graphics.GFX;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Scene;

/**
 * Follows the player and sets projection, view and lights before anything else renders. Its x, y
 * and z are the view direction, side and up.
 */
public class Camera extends SphereEntity {

	public static Camera me;
	public static float zNear = 4, zFar = 256 * 64;
	public V3D sX;
	double dist = 264;

	public Camera(V3D pos) {
		super(pos);
		me = this;
		// The highest depth makes the camera render before everything else.
		setDepth(Integer.MAX_VALUE);
		gravity = V3D.ZERO;
		sX = new V3D(1, 0, 0);
		GFX.defaultSetup();
		GFX.defaultShading();
		GFX.enableLight(0);
		GFX.setLight(0, 0.5f, 0.3f, 1, GFX.LIGHT_DIRECTIONAL);
		GFX.setLightColor(0, new float[]{1, 0.95f, 0.85f, 1});
	}

	@Override
	public void step() {
		super.step();
		V3D d = Player.me.pos.clone().sub(pos);
		double l = d.len();
		// Eases the distance to the player toward dist and the height toward 64 above it.
		pos.add(d, (l - dist) / l * Math.min(1, Main.time / 8));
		pos.p[2] += (Player.me.pos.z() + 64 - pos.z()) * Math.min(1, Main.time / 16);
		// Turns the view direction toward the player, faster for longer steps.
		sX.add(d.multiply(1 / l), Main.time / 4).normalize();
		x.set(sX);
		// The side vector is horizontal and at right angles to the view. A vertical view direction
		// would make it zero.
		y.setCross(V3D.Z, x).normalize();
		// z may be the normal TestMap collided with (V3D.Z itself), so it gets a new vector.
		z = new V3D().setCross(x, y);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// The mirror: the side y = z × x shows on the right of the screen.
		gl.glScalef(-1, 1, 1);
		// The aspect ratio of the window keeps the picture from being stretched.
		GFX.glu.gluPerspective(45, (float) Scene.width / Scene.height, zNear, zFar);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		GFX.glu.gluLookAt(pos.x(), pos.y(), pos.z(), pos.x() + x.x(), pos.y() + x.y(), pos.z() + x.z(), 0, 0, 1);
		GFX.setLights();
	}

}
