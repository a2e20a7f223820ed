package game.derpy_branch;

import calc.V3D;

import com.jogamp.opengl.util.texture.Texture;

import graphics.GFX;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;

/**
 * One segment of a ribbon trail, drawn from endPos to pos. The half-widths ease toward their
 * targets and the opacity fades out over duration, then the segment destroys itself.
 */
public class LineTrail extends Entity {

	public float startMax = 1, endMax = 1;
	public float sR = 1, eR = 1, targetSR = 1, targetER = 1;
	public int growSlowness = 7;
	public V3D endPos, sZ = new V3D(0, 0, 1), eZ = new V3D(0, 0, 1), sY = new V3D(), eY = new V3D();
	float timer = 0, duration = 30;
	
	public LineTrail(V3D pos) {
		super(pos);
		endPos = pos.clone();
		// A low depth puts trails late in the draw order.
		setDepth(-55536);
	}
	
	/**
	 * sY becomes the unit vector across the segment, (pos - endPos) x sZ; eY likewise from eZ when
	 * both is true.
	 */
	public void makeY(boolean both) {
		V3D d = pos.clone().sub(endPos);
		// This is zero when the segment has no length or runs parallel to sZ.
		sY.setCross(d, sZ).normalize();
		if(both)
			eY.setCross(d, eZ).normalize();
	}
	
	@Override
	public void endStep() {
		float t = (float)Main.time;
		// A weighted average. With growSlowness 7 and time 1, sR moves 1/8 of the way to its
		// target each step.
		sR = (sR * growSlowness + t * targetSR) / (growSlowness + t);
		eR = (eR * growSlowness + t * targetER) / (growSlowness + t);
		timer += t;
		if(timer >= duration) destroy();
	}
	
	@Override
	public void render() {
		float f = 1 - timer / duration;
		GL2 gl = GFX.gl;
		// Lighting and culling are off and depth writes are off, so both faces show and
		// overlapping translucent ribbons don't hide each other. All of these are restored at the
		// end.
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDepthMask(false);
		Texture t = tex == null ? null : tex.tex[0];
		if(t != null) {
			t.enable(gl);
			t.bind(gl);
		}
		// Two vertices at pos and two at endPos make a quad of two triangles.
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		vertex(gl, pos, sY, sR, startMax * f, 0);
		vertex(gl, pos, sY, -sR, startMax * f, 1);
		vertex(gl, endPos, eY, eR, endMax * f, 0);
		vertex(gl, endPos, eY, -eR, endMax * f, 1);
		gl.glEnd();
		if(t != null)
			t.disable(gl);
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glColor4fv(GFX.WHITE, 0);
	}
	
	/**
	 * The texture coordinate runs across the ribbon on both axes, so a striped texture shows its
	 * stripes along the trail whichever way they lie.
	 */
	private void vertex(GL2 gl, V3D p, V3D y, float r, float alpha, float side) {
		gl.glColor4f(1, 1, 1, alpha);
		gl.glTexCoord2f(side, side);
		gl.glVertex3d(p.x() + y.x() * r, p.y() + y.y() * r, p.z() + y.z() * r);
	}

}
