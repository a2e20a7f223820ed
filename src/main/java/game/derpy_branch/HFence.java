package game.derpy_branch;

import calc.Calc;
import calc.V3D;

import game.Player;
import game.TestMap;

import graphics.GFX;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;

/**
 * Fence running xScale units along +x from pos, with posts and one rail that follow the ground.
 * The rail stops Player.me, but a jump clears it.
 */
public class HFence extends Entity {

	static final float[] COLOR = {0.9f, 0.88f, 0.8f, 1};
	static final double RAIL_Z = 20, RAIL_R = 3, POST_R = 2.5, POST_SPACING = 48;
	
	public HFence(V3D pos) {
		super(pos);
	}
	
	double railZ(double x) {
		double z = TestMap.me.getHeight(x, pos.y());
		// A NaN height means no ground there, so the rail sits at pos.z plus RAIL_Z.
		return (Double.isNaN(z) ? pos.z() : z) + RAIL_Z;
	}
	
	@Override
	public void endStep() {
		Player p = Player.me;
		// The point of the rail nearest the player along x, held to the fence's ends.
		double x = Calc.limit(p.pos.x(), pos.x(), pos.x() + xScale);
		p.collisionBall(new V3D(x, pos.y(), railZ(x)), RAIL_R, V3D.ZERO, Main.GROUND_FRICTION_STANDARD, true);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4fv(COLOR, 0);
		// For example, xScale 100 gives round(2.08) = 2 rail segments of 50 and 3 posts.
		int n = Math.max(1, (int)Math.round(xScale / POST_SPACING));
		double d = xScale / n;
		double x0 = pos.x(), z0 = railZ(x0);
		for(int i = 0; i <= n; i++) {
			double x1 = pos.x() + i * d, z1 = railZ(x1);
			// Each post is centered half a rail height below the rail and reaches 1 unit above its
			// top.
			box(x1, z1 - RAIL_Z / 2, 0, POST_R, POST_R, RAIL_Z / 2 + RAIL_R + 1);
			if(i > 0)
				box((x0 + x1) / 2, (z0 + z1) / 2, Math.atan2(z1 - z0, d), Math.hypot(d, z1 - z0) / 2, RAIL_R, RAIL_R);
			x0 = x1;
			z0 = z1;
		}
		gl.glColor4fv(GFX.WHITE, 0);
	}
	
	/**
	 * Draws the unit cube (-1..1) at (x, pos.y, z), scaled by sx, sy, sz, with its x axis tilted up
	 * by slope.
	 */
	private void box(double x, double z, double slope, double sx, double sy, double sz) {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(x, pos.y(), z);
		// Turning about -y lifts the +x end for a positive slope.
		gl.glRotated(Calc.toDeg(slope), 0, -1, 0);
		gl.glScaled(sx, sy, sz);
		GFX.unitCube.render();
		gl.glPopMatrix();
	}

}
