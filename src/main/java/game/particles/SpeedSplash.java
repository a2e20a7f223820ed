/*
 * A splash that eases its scale from zero toward targetScale while it fades and drifts against
 * gravity. yScaleMultiplier stretches the height relative to the width. The splash destroys itself
 * once its timer reaches duration.
 */
package game.particles;

import calc.V3D;

import game.Camera;

import graphics.GFX;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class SpeedSplash extends Entity {

	public float timer, duration = 30, maxAlpha = 0.2f, targetScale = 1;
	public int slowness = 7;
	public float yScaleMultiplier = 1;
	
	public SpeedSplash(V3D pos) {
		super(pos);
		tex = GFX.tex("speedSplash");
		color = GFX.alpha(GFX.WHITE, maxAlpha);
		xScale = 0; yScale = 0;
		timer = 0;
	}
	
	public void step() {
		super.step();
	}
	
	public void endStep() {
		V3D camera = Camera.me.pos;
		setDepth(Scene.PARTICLE_DEPTH + (int)pos.distance(camera));
		
		// This gravity term is a fixed -0.05 per step and is not multiplied by Main.time.
		speed.add(Main.gravity, -0.05);
		
		color = GFX.alpha(color, maxAlpha * (1 - timer / duration));
		timer += Main.time;
		// This is a weighted average that moves xScale toward targetScale, with larger slowness
		// giving slower approach. From 0, with time 1 and target 1, it gives 1/8 = 0.125, then
		// (0.875 + 1)/8 ≈ 0.234.
		xScale = (float)(((xScale * slowness) + Main.time * targetScale) / (slowness + Main.time));
		yScale = xScale * yScaleMultiplier;
		// Height is kept non-negative, so a negative yScaleMultiplier does not flip the texture.
		if(yScale < 0) yScale *= -1;
		
		if(timer >= duration) destroy();
	}
	
	public void render() {
		GFX.loadOffsetMatrix(0.01f, 1);
		super.render();
		GFX.resetOffsetMatrix();
	}
}
