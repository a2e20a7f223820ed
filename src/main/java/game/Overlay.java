/*
 * Entity at the lowest depth that draws the debug text and, while white is above 0, a white veil
 * at that opacity over the whole screen.
 */
package game;

import calc.V3D;

import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.GFX;

import java.awt.Font;

import javax.media.opengl.GL2;

import mechanics.Entity;
import mechanics.Scene;

/**
 * 2D pass drawn last: the debug text in a corner and, while white is above 0, a white veil.
 */
public class Overlay extends Entity {

	public static Overlay overlay;
	public static String debug = "";
	public float white = 0;
	TextRenderer text;

	public Overlay(V3D pos) {
		super(pos);
		overlay = this;
		setDepth(Integer.MIN_VALUE);
		text = new TextRenderer(new Font("SansSerif", Font.PLAIN, 12));
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		text.beginRendering(Scene.width, Scene.height);
		text.draw(debug, 4, Scene.height - 14);
		text.endRendering();
		if (white > 0) {
			// Saving the enable bits lets glPopAttrib turn lighting, depth test, culling and fog
			// back on exactly as they were.
			gl.glPushAttrib(GL2.GL_ENABLE_BIT);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_FOG);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPushMatrix();
			// With both matrices set to identity, the rectangle from -1 to 1 covers the whole
			// viewport in clip coordinates.
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glColor4f(1, 1, 1, white);
			GFX.drawRectangle(-1, -1, 1, 1, null);
			gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPopAttrib();
			// The current color stays set after drawing, so it is reset to white for the entities
			// drawn next.
			gl.glColor4fv(GFX.WHITE, 0);
		}
	}

}
