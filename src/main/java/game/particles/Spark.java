/*
 * An additive-blended spark that spins, shrinks and slows on each end step. Its colour dims toward
 * black over its duration, and it destroys itself when the timer runs out.
 */
package game.particles;

import calc.V3D;

import game.Camera;

import graphics.BlendMode;
import graphics.GFX;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Spark extends Entity {

	float timer, duration = 30, scaleIncrease = -0.08f, speedIncrease = -0.15f;
	
	public Spark(V3D pos) {
		super(pos);
		tex = GFX.tex("sparkStar");
		angle = (float)(Math.random() * Math.PI * 2);
		color = GFX.WHITE.clone();
		xScale = 0.25f; yScale = 0.25f;
		timer = 0;
		bm = BlendMode.ADD;
	}
	
	public void step() {
		super.step();
	}
	
	public void endStep() {
		V3D camera = Camera.me.pos;
		setDepth(Scene.PARTICLE_DEPTH + (int)pos.distance(camera));
		
		// Speed keeps the factor 1 - 0.15 * time, so with time 1 it keeps 85% each step.
		speed.multiply(1 + Main.time * speedIncrease);
		
		timer += Main.time;
		angle += (Math.PI * Main.time / 90);
		// With time 1, 30 steps of 0.92 take the scale from 0.25 to about 0.02.
		xScale *= (1 + Main.time * scaleIncrease);
		yScale = xScale;
		
		if(timer >= duration) destroy();
	}
	
	public void render() {
		// RGB is scaled by the remaining life only for this draw and then restored, so the stored
		// colour never decays. Under additive blending a darker colour adds less light.
		float r = color[0], g = color[1], b = color[2];
		color[0] *= 1 - timer / duration;
		color[1] *= 1 - timer / duration;
		color[2] *= 1 - timer / duration;
		super.render();
		color[0] = r; color[1] = g; color[2] = b;
	}
}
