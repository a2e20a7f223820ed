/*
 * Draws a large cube around the camera, textured with the cube map held by Water, as the
 * background sky. The cube is built once in the constructor, each step recenters it on the camera,
 * and render draws it unlit and unfogged, then restores the GL state it changed.
 */
package game;

import calc.V3D;

import graphics.GFX;
import graphics.VBO;
import graphics.Vertex;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class SkyBox extends Entity{

	public static SkyBox me;
	/**
	 * Vertex buffer holding all six faces, filled once and drawn each frame.
	 */
	VBO cube;

	public SkyBox(V3D pos) {
		super(pos);
		setDepth(Integer.MAX_VALUE - 12);
		me = this;
		// The half edge is a quarter of the far plane, so even the corners, at s times sqrt(3),
		// about 0.43 zFar from the centre, stay within view range.
		float s = Camera.zFar / 4f;
		cube = new VBO(GL2.GL_STATIC_DRAW, GL2.GL_TRIANGLES, false, false, false, true, true, false); 
		// Each vertex repeats its corner's direction with components of ±1, the kind of vector a
		// cube-map lookup takes; four vertices followed by quad make one face.
		cube.addVertex(new Vertex(new float[]{-s, -s, -s}, null, null, new float[]{-1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{-s, -s, s}, null, null, new float[]{-1, -1, 1}, null));
		cube.addVertex(new Vertex(new float[]{-s, s, -s}, null, null, new float[]{-1, 1, -1}, null));
		cube.addVertex(new Vertex(new float[]{-s, s, s}, null, null, new float[]{-1, 1, 1}, null));
		cube.quad(true);
		cube.addVertex(new Vertex(new float[]{s, -s, -s}, null, null, new float[]{1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, -s, s}, null, null, new float[]{1, -1, 1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, -s}, null, null, new float[]{1, 1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, s}, null, null, new float[]{1, 1, 1}, null));
		cube.quad(false);
		cube.addVertex(new Vertex(new float[]{-s, -s, -s}, null, null, new float[]{-1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{-s, -s, s}, null, null, new float[]{-1, -1, 1}, null));
		cube.addVertex(new Vertex(new float[]{s, -s, -s}, null, null, new float[]{1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, -s, s}, null, null, new float[]{1, -1, 1}, null));
		cube.quad(false);
		cube.addVertex(new Vertex(new float[]{-s, s, -s}, null, null, new float[]{-1, 1, -1}, null));
		cube.addVertex(new Vertex(new float[]{-s, s, s}, null, null, new float[]{-1, 1, 1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, -s}, null, null, new float[]{1, 1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, s}, null, null, new float[]{1, 1, 1}, null));
		cube.quad(true);
		cube.addVertex(new Vertex(new float[]{-s, -s, s}, null, null, new float[]{-1, -1, 1}, null));
		cube.addVertex(new Vertex(new float[]{s, -s, s}, null, null, new float[]{1, -1, 1}, null));
		cube.addVertex(new Vertex(new float[]{-s, s, s}, null, null, new float[]{-1, 1, 1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, s}, null, null, new float[]{1, 1, 1}, null));
		cube.quad(true);
		cube.addVertex(new Vertex(new float[]{-s, -s, -s}, null, null, new float[]{-1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, -s, -s}, null, null, new float[]{1, -1, -1}, null));
		cube.addVertex(new Vertex(new float[]{-s, s, -s}, null, null, new float[]{-1, 1, -1}, null));
		cube.addVertex(new Vertex(new float[]{s, s, -s}, null, null, new float[]{1, 1, -1}, null));
		cube.quad(false);
		cube.end();
	}

	@Override
	public void step() {
		// Following the camera keeps the viewer at the cube's centre, so moving does not bring the
		// sky nearer.
		pos.set(Camera.me.pos);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Lighting and fog are switched off so the sky shows the cube-map colours, tinted to 80%
		// below, and both are switched back on for whatever renders next.
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// A quarter turn about x changes which cube-map face appears overhead.
		gl.glRotated(90, 1, 0, 0);
		gl.glColor3f(0.8f, 0.8f, 0.8f);
		gl.glEnable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glDisable(GL2.GL_FOG);
		// The texture comes from Water.me, so a Water instance must exist and have its reflection
		// map ready before the sky renders.
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, Water.me.reflectionMap);
		cube.render();
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
		gl.glEnable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}

}
