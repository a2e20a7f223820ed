/*
 * Floating targets kept in a static list: the constructor adds each one and destroy removes it.
 * getTargets returns an array copy, so a target destroyed while callers loop over it does not
 * disturb their loop.
 */
package game;

import calc.V3D;

import java.util.ArrayList;

import main.Main;

/**
 * Floating ball that attacks can hit. It explodes when its health runs out.
 */
public class AttackTarget extends SphereEntity {

	private static ArrayList<AttackTarget> targets = new ArrayList<AttackTarget>();

	public int solidness = 1;
	float health = 10;

	public AttackTarget(V3D pos) {
		super(pos);
		targets.add(this);
		gravity = V3D.ZERO;
	}

	static AttackTarget[] getTargets() {
		return targets.toArray(new AttackTarget[targets.size()]);
	}

	public void hit(float damage, V3D direction, double force) {
		health -= damage;
		speed.add(direction, force / mass);
		if (health <= 0) {
			new Explosion(pos.clone());
			destroy();
		}
	}

	@Override
	public void step() {
		super.step();
		// Damps the speed by 1 + Main.time / 16 each step; with Main.time 1 the speed is
		// multiplied by about 0.94.
		speed.multiply(1 / (1 + Main.time / 16));
	}

	@Override
	public void destroy() {
		super.destroy();
		targets.remove(this);
	}

}
