/*
 * A smoke puff that starts at half scale with a random angle. On each end step it grows, spins,
 * drifts against gravity and fades. It destroys itself once its timer reaches duration.
 */
package game.particles;

import calc.V3D;

import game.Camera;

import graphics.GFX;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Smoke extends Entity {

	public float timer, duration = 30, maxAlpha = 0.2f, scaleIncrease = 0.015f;
	
	public Smoke(V3D pos) {
		super(pos);
		tex = GFX.tex("smoke");
		angle = (float)(Math.random() * Math.PI * 2);
		color = GFX.alpha(GFX.WHITE, maxAlpha);
		xScale = 0.5f; yScale = 0.5f;
		timer = 0;
	}
	
	public void step() {
		super.step();
	}
	
	public void endStep() {
		V3D camera = Camera.me.pos;
		// Depth is the particle depth plus the camera distance truncated to an int, so farther
		// puffs get a larger depth value.
		setDepth(Scene.PARTICLE_DEPTH + (int)pos.distance(camera));
		
		speed.add(Main.gravity, -0.05 * Main.time);
		
		// Alpha falls linearly from maxAlpha to zero and is computed before the timer advances.
		// With duration 30, timer 15 gives 0.2 * 0.5 = 0.1.
		color = GFX.alpha(color, maxAlpha * (1 - timer / duration));
		timer += Main.time;
		angle += (Math.PI * Main.time / 90);
		xScale *= (1 + Main.time * scaleIncrease);
		yScale = xScale;
		
		if(timer >= duration) destroy();
	}
	
	public void render() {
		GFX.loadOffsetMatrix(0.0025f, 1);
		super.render();
		GFX.resetOffsetMatrix();
	}
}
