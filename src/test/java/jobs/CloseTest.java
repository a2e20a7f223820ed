package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Root;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import main.Main;

import mechanics.Scene;

import org.junit.jupiter.api.Test;

/** Closing the window exits with status 0, in a child process. */
public class CloseTest {

	/** The child: starts the game and, once it steps, closes its window as a window manager does. */
	public static void main(String[] args) throws Exception {
		Main.main(args);
		// If Main.main stays null, the game didn't start and the child returns without closing
		// anything.
		if(Main.main == null)
			return;
		// Waits until Root exists and the scene has taken 10 steps.
		while(Root.me == null || Scene.currentStep < 10)
			Thread.sleep(100);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(Main.frame, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	void closeExits() throws Exception {
		File out = File.createTempFile("close", ".txt");
		// The child runs on the same JVM and classpath, with all its output sent to one file.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CloseTest.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean done = p.waitFor(120, TimeUnit.SECONDS);
		// Kills the child if it is still running after 120 s.
		p.destroyForcibly();
		String s = Files.readString(out.toPath());
		out.delete();
		assertTrue(done, s);
		assertEquals(0, p.exitValue(), s);
		// The log must show both the exit and the audio shutdown.
		assertTrue(s.contains("System exit") && s.contains("AudioSystem3D stopped"), s);
	}
}
