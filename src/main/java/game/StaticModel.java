/*
 * Draws a model loaded by file name at its position, with a uniform scale and a fixed rotation
 * about a given axis; it does nothing besides rendering.
 */
package game;

import calc.V3D;

import graphics.GFX;
import graphics.Model;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class StaticModel extends Entity {

	Model model;
	float scale;
	V3D rotationAxis;
	double rotation;
	
	public StaticModel(V3D pos, String fileName, float scale, V3D rotationAxis, double rotation) {
		super(pos);
		model = Model.get(fileName, null);
		this.rotationAxis = rotationAxis;
		this.rotation = rotation;
		this.scale = scale;
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(scale, scale, scale);
		// Vertices are rotated about the model's own origin first, then scaled, then moved to pos.
		gl.glRotated(rotation, rotationAxis.x(), rotationAxis.y(), rotationAxis.z());
		model.render();
		gl.glPopMatrix();
	}

}
