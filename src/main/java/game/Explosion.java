package game;

import calc.V3D;

import game.particles.Smoke;
import game.particles.Spark;

import mechanics.Entity;

/**
 * A burst of sparks and smoke at one point. It is gone as soon as it has made them.
 */
public class Explosion extends Entity {

	public Explosion(V3D pos) {
		super(pos);
		visible = false;
		for (int i = 0; i < 16; i++) {
			Spark s = new Spark(pos.clone());
			// A random direction scaled to speed 12.
			s.speed.set(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5).normalize().multiply(12);
			Smoke m = new Smoke(pos.clone());
			// The smoke goes the same way at a quarter of the spark's speed, 3.
			m.speed.set(s.speed).multiply(0.25);
		}
		// Removed right away, since the particles live on their own.
		destroy();
	}

}
