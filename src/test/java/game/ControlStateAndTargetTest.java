/*
 * Starts the game once for all tests and drives the player and attack targets through
 * jobs.Game.gl. Results are passed out through arrays because a lambda can only capture
 * effectively final locals, and the assertions run afterwards, outside gl.
 */
package game;

import static jobs.Game.gl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calc.V3D;

import game.particles.Smoke;
import game.particles.Spark;

import graphics.Bone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import jobs.Game;

import mechanics.Scene;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlStateAndTargetTest {

	@BeforeAll
	static void start() throws Exception {
		Game.start();
	}

	static int count(Class<?> c) {
		return (int) Arrays.stream(Scene.getInstances()).filter(c::isInstance).count();
	}

	@Test
	void controlStateWrittenAndReadBackAppliesTheSameState() {
		Player p = Player.me;
		StringWriter s = new StringWriter();
		ControlState[] applied = new ControlState[1];
		gl(() -> {
			p.targetVector.set(0.25, -0.5, 0.1);
			p.requestJump = p.requestFlapping = true;
			p.roll = 0.1f;
			p.pitch = -0.02f;
			p.yaw = 0.003f;
			try {
				BufferedWriter b = new BufferedWriter(s);
				new ControlState().write(b);
				b.close();
				// Stopping the player and zeroing its rotations first means any values read back
				// can only come from applying the written line.
				p.stop();
				p.roll = p.pitch = p.yaw = 0;
				new ControlState(new BufferedReader(new StringReader(s.toString())).readLine()).apply();
			} catch (IOException e) {
				return false;
			}
			// The no-argument ControlState takes its values from the player as apply left it; the
			// player is stopped again before the other tests run.
			applied[0] = new ControlState();
			p.stop();
			return true;
		});
		ControlState c = applied[0];
		// The written line is the failure message, so a broken round trip shows what was written.
		assertTrue(c.targetVector.equals(new V3D(0.25, -0.5, 0.1)), s.toString());
		assertTrue(c.requestJump && c.requestFlapping);
		assertEquals(0.1f, c.roll);
		assertEquals(-0.02f, c.pitch);
		assertEquals(0.003f, c.yaw);
	}

	@Test
	void targetIsPushedThenExplodesWhenItsHealthRunsOut() {
		boolean[] r = new boolean[5];
		gl(() -> {
			AttackTarget t = new AttackTarget(Player.me.pos.clone().add(0, 0, 128));
			t.hit(1, new V3D(1, 0, 0), 2);
			r[0] = t.speed.x() == 2 && Arrays.asList(AttackTarget.getTargets()).contains(t) && !t.isDestroyed();
			// These counts are taken just before the lethal hit, so any increase comes from the
			// destruction.
			int sparks = count(Spark.class), smoke = count(Smoke.class);
			t.hit(100, new V3D(1, 0, 0), 1);
			r[1] = t.isDestroyed();
			r[2] = !Arrays.asList(AttackTarget.getTargets()).contains(t);
			r[3] = count(Spark.class) > sparks;
			r[4] = count(Smoke.class) > smoke;
			return true;
		});
		assertTrue(r[0], "pushed, still there");
		assertTrue(r[1] && r[2], "destroyed, gone from getTargets()");
		assertTrue(r[3] && r[4], "sparks and smoke");
	}

	@Test
	void dashImpactReturnsTheSolidnessOfTheTargetHit() {
		Player p = Player.me;
		int[] hit = new int[2];
		gl(() -> {
			Bone b = p.armature.getBone("HeadExt");
			// The target is placed at the HeadExt bone's world position: the player's position
			// plus the bone's current position scaled by the player's scale.
			AttackTarget t = new AttackTarget(p.pos.clone().add(p.scale * b.currentPosition[0], p.scale * b.currentPosition[1], p.scale * b.currentPosition[2]));
			t.solidness = 2;
			hit[0] = p.impact("HeadExt", 48, 3);
			t.destroy();
			// After destroy, the same impact finds no target and is expected to return 0.
			hit[1] = p.impact("HeadExt", 48, 3);
			return true;
		});
		assertEquals(2, hit[0]);
		assertEquals(0, hit[1]);
	}

}
