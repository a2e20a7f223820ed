package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Player;
import game.Root;
import game.TestMap;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import main.Main;

/**
 * Starts the game in this JVM as a user's start does and drives it between its steps.
 */
public class Game {

	public static void start() throws Exception {
		// Starts the game once per JVM; later calls reuse it.
		if(Main.main == null)
			Main.main(new String[0]);
		// Waits up to 60 s for the canvas and Root.
		for(int i = 0; i < 600 && (Main.canvas == null || Root.me == null); i++)
			Thread.sleep(100);
		await(() -> Player.me.gnd > 0, 60);
	}

	/** Runs s on the GL thread right after a frame, so between two steps. */
	public static boolean gl(BooleanSupplier s) {
		boolean[] r = new boolean[1];
		// invoke(true, …) waits for the runnable. r carries its result back to this thread.
		Main.canvas.invoke(true, d -> {r[0] = s.getAsBoolean(); return true;});
		return r[0];
	}

	public static void await(BooleanSupplier s, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// One gl call per frame, so s is checked once each step until it holds or time runs out.
		while(!gl(s))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	public static void steps(int n) {
		for(int i = 0; i < n; i++)
			gl(() -> true);
	}

	/** Puts the player at rest on the ground at x, y. */
	public static boolean place(double x, double y) {
		// Ground height plus radius rests the sphere on the surface. Outside the map, getHeight
		// gives NaN.
		Player.me.pos.set(x, y, TestMap.me.getHeight(x, y) + Player.me.radius);
		Player.me.speed.set(0, 0, 0);
		return true;
	}

	public static void key(int code, boolean down) throws Exception {
		// invokeAndWait has the key dispatched before the next call.
		EventQueue.invokeAndWait(() -> Main.canvas.dispatchEvent(new KeyEvent(Main.canvas,
				down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** Reads a field the game keeps package-private or private. */
	public static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at o's own class, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
