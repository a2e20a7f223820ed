/*
 * Runs several play checks in one started game, driving the player through key events and Game's
 * helpers and reading the results between steps. The tests share the player, camera and scene, so
 * most begin with home, which stops the player and places it at rest at the spawn point saved
 * before all tests. Key presses are released in finally blocks, so a timed-out wait does not leave
 * a key held for later tests. GL queries and scene reads run inside Game.gl, on the GL thread.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audio.Audio;

import calc.V3D;

import game.AttackTarget;
import game.Camera;
import game.Overlay;
import game.Player;
import game.Pony;
import game.SkyBox;
import game.TestMap;
import game.Water;
import game.derpy_branch.HFence;
import game.derpy_branch.MailBox;

import graphics.GFX;

import io.IOH;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Scene;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-4 and 7-9 of PLAN.md in one started game.
 */
public class JobsTest {

	/**
	 * The start time in milliseconds, cut to a whole second and moved one second earlier, so a
	 * settings file time kept to whole seconds still compares as not before it.
	 */
	static long started;
	/**
	 * The player's position once the game has started and the player stands on the ground; home
	 * returns the player here.
	 */
	static double sx, sy;

	@BeforeAll
	static void startGame() throws Exception {
		started = System.currentTimeMillis() / 1000 * 1000 - 1000;
		Game.start();
		sx = Player.me.pos.x();
		sy = Player.me.pos.y();
	}

	/** Call on the GL thread. */
	static long count(Class<?> c) {
		return Scene.instances.stream().filter(c::isInstance).count();
	}

	static boolean noError() {
		// Runs on the GL thread after a frame, so it sees any error that frame left.
		return Game.gl(() -> GFX.gl.glGetError() == GL2.GL_NO_ERROR);
	}

	/** Puts the player at rest on the ground at the start, out of any state. */
	static void home() {
		Game.gl(() -> {
			Player.me.stop();
			return Game.place(sx, sy);
		});
		// Waits up to 30 seconds for IDLE on the ground, which the next test's checks rely on.
		Game.await(() -> state() == Pony.IDLE && Player.me.gnd > 0, 30);
	}

	static int state() {
		return Player.me.getState();
	}

	/** Distance from the camera to the player along the camera's view. */
	static double ahead() {
		// Projects the offset from the camera to the player onto the camera's x axis.
		return Player.me.pos.clone().sub(Camera.me.pos).dot(Camera.me.x);
	}

	@Test
	void start() throws Exception {
		assertTrue(Game.gl(() -> Scene.instances.containsAll(List.of(TestMap.me, Water.me, SkyBox.me, Overlay.overlay, Player.me))
				&& count(MailBox.class) == 8 && count(HFence.class) == 2));
		long s = Scene.currentStep;
		for(int i = 0; i < 5; i++)
			assertTrue(noError(), "GL error");
		// Each gl call waits for a frame, so five calls let at least five steps pass.
		assertTrue(Scene.currentStep >= s + 5);
		File f = new File("settings.ini");
		// After starting, the game writes settings.ini, including its FPS.
		assertTrue(f.lastModified() >= started);
		Properties p = new Properties();
		try(FileReader r = new FileReader(f)) {
			p.load(r);
		}
		assertEquals("" + Main.FPS, p.getProperty("FPS"));
	}

	@Test
	void oggOfWholeReadBuffersLoads() {
		// 1024 stereo frames decode to 4096 bytes: one full read, then the end of the stream
		Audio.instance.load("src/test/resources/audio", "wholeRead.ogg");
		// The expected length is 1024/8000 = 0.128.
		assertEquals(1024 / 8000f, Audio.lengthOf("wholeRead"), 1e-6f);
	}

	@Test
	void walk() throws Exception {
		home();
		Game.gl(() -> {
			// The camera is placed 264 behind the start in x and 64 above the player, facing +x,
			// so walking forward raises ahead.
			Camera.me.pos.set(sx - 264, sy, Player.me.pos.z() + 64);
			Camera.me.sX.set(1, 0, 0);
			return true;
		});
		double[] a = {0, 0};
		assertTrue(Game.gl(() -> (a[0] = ahead()) > 0));
		boolean[] trot = {false};
		Game.key(KeyEvent.VK_W, true);
		try {
			// trot[0] remembers a TROT seen on any polled step, and the wait ends only on a RUN
			// after that, so the player must trot before it runs.
			Game.await(() -> (trot[0] |= state() == Pony.TROT) && state() == Pony.RUN, 30);
			// While running, the player ends up more than 16 further from the camera along its
			// view.
			assertTrue(Game.gl(() -> (a[1] = ahead()) > a[0] + 16));
		} finally {
			Game.key(KeyEvent.VK_W, false);
		}
		// After the release, the player returns to IDLE and slows below 0.1.
		Game.await(() -> state() == Pony.IDLE && Player.me.speed.len() < 0.1, 30);
	}

	@Test
	void walkRight() throws Exception {
		home();
		Game.gl(() -> Camera.me.pos.set(sx - 264, sy - 20, Player.me.pos.z() + 64) != null);
		// Two steps run before the camera's y axis is read; D must then move the player over 32
		// along that axis.
		Game.steps(2);
		V3D y = Camera.me.y.clone();
		double r = Player.me.pos.dot(y);
		Game.key(KeyEvent.VK_D, true);
		try {
			Game.await(() -> Player.me.pos.dot(y) > r + 32, 30);
		} finally {
			Game.key(KeyEvent.VK_D, false);
		}
	}

	@Test
	void jump() throws Exception {
		home();
		// Ten steps pass at rest before the ground height is taken.
		Game.steps(10);
		double z = Player.me.pos.z();
		Game.key(KeyEvent.VK_SPACE, true);
		// Both the press and the release come before the next step, which IOH still counts as one
		// press.
		Game.key(KeyEvent.VK_SPACE, false);
		Game.await(() -> state() == Pony.JUMP && Player.me.pos.z() > z + 16, 30);
		// Landing means out of JUMP, on the ground, and within 8 of the starting height.
		Game.await(() -> state() != Pony.JUMP && Player.me.gnd > 0 && Math.abs(Player.me.pos.z() - z) < 8, 30);
	}

	@Test
	void swim() {
		assertTrue(Game.gl(() -> {
			Player.me.stop();
			// y is 128 below the map's pos.y, where getHeight gives NaN, so the player is off the
			// map, 64 above the start's ground height.
			Player.me.pos.set(sx, TestMap.me.pos.y() - 128, TestMap.me.getHeight(sx, sy) + 64);
			return Double.isNaN(TestMap.me.getHeight(sx, Player.me.pos.y()));
		}));
		Game.await(() -> state() == Pony.SWIM, 30);
		Game.steps(20);
		// After 20 more steps the player still swims, within 32 of waterZ.
		assertTrue(Game.gl(() -> state() == Pony.SWIM && Math.abs(Player.me.pos.z() - Player.me.waterZ) < 32));
	}

	@Test
	void fullscreen() throws Exception {
		Dimension d = Main.frame.getSize();
		Game.key(KeyEvent.VK_F4, true);
		Game.key(KeyEvent.VK_F4, false);
		// F4 toggles fullscreen: the frame takes the screen's size, and the second toggle restores
		// the size it had before.
		Game.await(() -> Main.isFullscreen && Main.frame.getSize().equals(Toolkit.getDefaultToolkit().getScreenSize()), 30);
		Game.key(KeyEvent.VK_F4, true);
		Game.key(KeyEvent.VK_F4, false);
		Game.await(() -> !Main.isFullscreen && Main.frame.getSize().equals(d), 30);
	}

	@Test
	void lowPoly() throws Exception {
		home();
		long full = primitives();
		Game.key(KeyEvent.VK_ENTER, true);
		try {
			Game.steps(1);
			// The key is held over a step, and the low-poly drawing must leave no GL error.
			assertTrue(Game.gl(() -> IOH.checkKey(KeyEvent.VK_ENTER)) && noError());
			long low = primitives();
			// The low-poly frame draws fewer than half the primitives of a full frame.
			assertTrue(low > 0 && low < full / 2);
			int[] index = (int[]) Game.field(Game.field(TestMap.me, "lowPolyModel"), "iData");
			int vertices = (int) Game.field(TestMap.me, "w") * (int) Game.field(TestMap.me, "h");
			// Every index in the low-poly model points inside the map's w*h vertices.
			assertTrue(Arrays.stream(index).allMatch(i -> i < vertices));
		} finally {
			Game.key(KeyEvent.VK_ENTER, false);
		}
	}

	/** Primitives the game draws in a frame. */
	static long primitives() {
		int[] q = new int[2];
		long[] s = new long[1];
		Game.gl(() -> {
			s[0] = Scene.currentStep;
			GFX.gl.glGenQueries(1, q, 0);
			// The query starts after one frame and ends after the next, so it counts what the
			// frames in between draw.
			GFX.gl.glBeginQuery(GL2.GL_PRIMITIVES_GENERATED, q[0]);
			return true;
		});
		Game.gl(() -> {
			GFX.gl.glEndQuery(GL2.GL_PRIMITIVES_GENERATED);
			// The result is written to q[1], next to the query id in q[0].
			GFX.gl.glGetQueryObjectuiv(q[0], GL2.GL_QUERY_RESULT, q, 1);
			GFX.gl.glDeleteQueries(1, q, 0);
			return (s[0] = Scene.currentStep - s[0]) > 0;
		});
		// The count is divided by the steps that passed, giving primitives per step.
		return q[1] / s[0];
	}

	@Test
	void target() throws Exception {
		home();
		long[] n = new long[1];
		// The >= 0 only makes the lambda return true after it stores the count.
		Game.gl(() -> (n[0] = count(AttackTarget.class)) >= 0);
		Game.key(KeyEvent.VK_I, true);
		Game.key(KeyEvent.VK_I, false);
		Game.await(() -> count(AttackTarget.class) > n[0], 30);
		assertTrue(Game.gl(() -> Scene.instances.stream().anyMatch(e -> e instanceof AttackTarget && e.pos.distance(Player.me.pos) < 190)));
	}
}
