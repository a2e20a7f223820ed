/*
 * Starts a game with settings that turn off OpenAL and dynamic water, after writing PNG strips for
 * the texture loader to split. Each strip is 24x8, three 8x8 frames, and goes into res/strips and
 * res/stripsT, with one more copy in res/textures under a name with a single index. clean removes
 * settings.ini, the strips and their folders, and every res/textures file starting with tstrip,
 * which covers the frame files the game writes there.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audio.Audio;

import game.Water;

import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JavaSound, settings and strips in one game: useOpenAL=false, dynamicWater=false, two strips. */
public class SettingsJobTest {

	static File ini = new File("settings.ini");
	/**
	 * Named with _3, these strips are expected to split into 3 textures each.
	 */
	static File[] strips = {new File("res/strips/tstrip_3.png"), new File("res/stripsT/tstripT_3.png")};
	// an index with no total before it: a texture of one frame
	static File single = new File("res/textures/tstripSingle_2.png");

	@BeforeAll
	static void start() throws Exception {
		Files.writeString(ini.toPath(), "useOpenAL=false\ndynamicWater=false\npreferredWidth=320\npreferredHeight=240\n");
		// three 8x8 frames, blue above magenta: magenta is each frame's lower-left colour
		BufferedImage img = new BufferedImage(24, 8, BufferedImage.TYPE_INT_ARGB);
		for(int x = 0; x < 24; x++)
			for(int y = 0; y < 8; y++)
				img.setRGB(x, y, y < 4 ? 0xff0000ff : 0xffff00ff);
		for(File f : strips) {
			f.getParentFile().mkdirs();
			ImageIO.write(img, "png", f);
		}
		ImageIO.write(img, "png", single);
		Game.start();
	}

	@AfterAll
	static void clean() {
		ini.delete();
		for(File f : strips) {
			f.delete();
			// Each folder is removed after its strip; File.delete leaves a folder that still holds
			// other files.
			f.getParentFile().delete();
		}
		for(File f : new File("res/textures").listFiles((d, n) -> n.startsWith("tstrip")))
			f.delete();
	}

	@Test
	void javaSound() {
		String[] files = new File("res/sounds").list();
		// Every sound file, named without its extension, must have a positive length.
		for(String f : files)
			assertTrue(Audio.lengthOf(f.substring(0, f.lastIndexOf('.'))) > 0, f);
		assertEquals(files.length, Audio.soundsJ.size());
		// With useOpenAL=false, the JavaSound line is set and the OpenAL table stays null.
		assertTrue(Audio.line != null && Audio.soundsAL == null);
		Object clip = Audio.soundsJ.get("derpy8");
		Audio.play("derpy8");
		// Playing derpy8 must advance its clip's private pos within 10 seconds.
		Game.await(() -> (double) Game.field(clip, "pos") > 0, 10);
	}

	@Test
	void dynamicWaterOff() {
		// With dynamicWater=false, the water builds no model.
		assertNull(Game.field(Water.me, "model"));
	}

	@Test
	void strips() throws Exception {
		// Each strip yields 3 frame textures, while tstripSingle, with its single index, yields
		// one.
		assertTrue(Game.gl(() -> GFX.tex("tstrip").length == 3 && GFX.tex("tstrip", 2) != null
				&& GFX.tex("tstripT").length == 3 && GFX.tex("tstripT", 2) != null
				&& GFX.tex("tstripSingle").length == 1 && GFX.tex("tstripSingle", 0) != null));
		BufferedImage t = ImageIO.read(new File("res/textures/tstripT_3_1.png"));
		// Frames from stripsT have the lower-left magenta turned transparent (alpha 0), while the
		// blue top keeps its colour.
		assertEquals(0, t.getRGB(0, 7) >>> 24);
		assertEquals(0xff0000ff, t.getRGB(0, 0));
		// Frames from strips keep their magenta.
		assertEquals(0xffff00ff, ImageIO.read(new File("res/textures/tstrip_3_1.png")).getRGB(0, 7));
	}
}
