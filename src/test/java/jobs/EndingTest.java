package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Overlay;
import game.Player;
import game.Root;
import game.derpy_branch.MailBox;

import java.io.File;
import java.nio.file.Files;
import java.util.Queue;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Map bounds and the ending, which ends the scene: its own game, in a small window with frameskip to keep it short. */
public class EndingTest {

	static File ini = new File("settings.ini");

	@AfterAll
	static void clean() {
		ini.delete();
	}

	@Test
	void boundsAndEnding() throws Exception {
		// Written before Game.start so the game reads it. It is deleted after all tests.
		Files.writeString(ini.toPath(), "preferredWidth=160\npreferredHeight=120\nframeskip=true\n");
		Game.start();
		// sX and eX are private to Root.
		double sX = (double) Game.field(Root.me, "sX"), eX = (double) Game.field(Root.me, "eX");
		// Placed 8 west of sX, the player loses control and then regains it.
		Game.gl(() -> Game.place(sX - 8, Player.me.pos.y()));
		Game.await(() -> !Player.me.controls, 10);
		Game.await(() -> Player.me.controls, 60);
		assertTrue(Player.me.pos.x() > sX, "pushed back east");

		Queue<?> q = (Queue<?>) Game.field(Root.me, "q");
		assertTrue(Game.gl(() -> q.size() > 0));
		// With every mail box used, going past eX starts the ending.
		Game.gl(() -> {
			for(Entity e : Scene.getInstances())
				if(e instanceof MailBox)
					((MailBox) e).used = true;
			return Game.place(eX + 8, Player.me.pos.y());
		});
		Game.await(() -> Player.me.canFly, 60);
		Game.await(() -> Overlay.overlay.white > 0, 180);
		assertTrue(Player.me.pos.x() > eX + 100, "flew east");
		// the scene ends: the hidden canvas may stop displaying, so no more gl() from here
		for(int i = 0; i < 600 && (Main.loadFrame == null || !Main.loadFrame.isShowing()); i++)
			Thread.sleep(100);
		assertTrue(Main.loadFrame != null && Main.loadFrame.isShowing() && !Main.frame.isVisible(), "credits");
		assertTrue(q.isEmpty() && Scene.instances.isEmpty());
	}
}
