/*
 * Checks mailbox delivery, the fence and the line trail in the running game through Game's gl,
 * await and place helpers. Each test finds its entity by scanning the scene, moves or pushes the
 * player between steps, and waits on game state with time limits in seconds. All tests share one
 * game and one player, so each test that needs a position places the player itself.
 */
package game.derpy_branch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calc.V3D;

import game.Player;
import game.Pony;
import game.Root;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import static jobs.Game.await;
import static jobs.Game.gl;
import static jobs.Game.place;

import jobs.Game;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in the started game; each check is done on the GL thread between two steps.
 */
public class DerpyBranchTest {

	@BeforeAll
	static void start() throws Exception {
		Game.start();
	}
	
	/**
	 * Returns the first scene instance that matches, or null when none does; it reads the scene
	 * from the calling thread, not inside gl.
	 */
	static Entity find(Predicate<Entity> p) {
		for(Entity e : Scene.getInstances())
			if(p.test(e))
				return e;
		return null;
	}
	
	@Test
	void deliveryAtMailBoxUsesItAndQueuesTheNextLog() throws Exception {
		MailBox b = (MailBox)find(e -> e instanceof MailBox && !((MailBox)e).used);
		Field maxLog = Root.class.getDeclaredField("maxLog");
		maxLog.setAccessible(true);
		// maxLog is private to Root, so it is read by reflection both before and after the
		// delivery.
		int logs = maxLog.getInt(Root.me);
		gl(() -> place(b.pos.x() + 32, b.pos.y()));
		// The delivery first takes control away in the EXTERNAL state, then marks the box used,
		// then gives control back in IDLE.
		await(() -> Player.me.getState() == Pony.EXTERNAL && !Player.me.controls, 10);
		await(() -> b.used, 60);
		assertTrue(gl(() -> Player.me.getState() == Pony.IDLE && Player.me.controls));
		// One delivery raises maxLog by exactly one.
		assertEquals(logs + 1, maxLog.getInt(Root.me));
	}
	
	@Test
	void fenceHoldsThePlayerBack() {
		// The player, on the street, is pushed at the fence on its -y side for 30 steps.
		HFence f = (HFence)find(e -> e instanceof HFence && e.pos.y() < Player.me.pos.y());
		gl(() -> place(f.pos.x() + f.xScale / 2, f.pos.y() + 48));
		for(int i = 0; i < 30; i++)
			gl(() -> Player.me.speed.y(-6) != null);
		assertTrue(gl(() -> Player.me.pos.y() > f.pos.y()));
	}
	
	@Test
	void lineTrailFadesOutInAboutASecond() {
		LineTrail[] t = new LineTrail[1];
		gl(() -> {
			t[0] = new LineTrail(Player.me.pos.clone().add(0, 0, 64));
			t[0].endPos.add(-16, 0, 0);
			t[0].makeY(true);
			return true;
		});
		// The end lies 16 back along x, so after makeY the start's side vector is perpendicular to
		// x and the end's has unit length.
		assertEquals(0, t[0].sY.dot(new V3D(1, 0, 0)), 1e-9);
		assertEquals(1, t[0].eY.len(), 1e-9);
		int steps = 0;
		// Each pass waits for one frame, so steps counts how many steps the trail lives, capped at
		// 100.
		while(!gl(() -> t[0].isDestroyed()) && steps < 100)
			steps++;
		assertTrue(steps * Main.time > 20 && steps * Main.time < 45, "lived " + steps + " steps");
		// A destroyed trail is also gone from the scene's instances.
		assertFalse(gl(() -> Arrays.asList(Scene.getInstances()).contains(t[0])));
	}

}
