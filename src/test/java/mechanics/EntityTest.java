/*
 * Drives Entity through a fresh Scene before each test. A shared anonymous entity logs the step at
 * which an alarm fires and counts animation ends. The tests check three things: that
 * Scene.instances stays ordered by depth with matching list positions, that alarms count down by
 * Main.time, and that image wrapping raises one end per step.
 */
package mechanics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calc.V3D;

import com.jogamp.opengl.util.texture.Texture;

import graphics.Tex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityTest {
	List<Integer> fired = new ArrayList<>();
	int ends, step;
	Entity e;

	@BeforeEach
	void setUp() {
		// The size check against the entities created here relies on each new Scene starting with
		// an empty instance list.
		new Scene(640, 480);
		e = new Entity(new V3D(0, 0, 0)) {
			public void alarm(int i) {
				// It re-arms only on the first firing, so the alarm fires at most twice.
				fired.add(step);
				if(fired.size() == 1)
					alarm[i] = 1;
			}
			public void animationEnd() {
				ends++;
			}
		};
	}

	@Test
	void instancesStaySortedWhenDepthsChange() {
		// The fixed seed makes the depth changes and removals repeat identically.
		Random r = new Random(1);
		List<Entity> all = new ArrayList<>(List.of(e));
		for(int i = 0; i < 30; i++)
			all.add(new Entity(new V3D(0, 0, 0)) {});
		for(int n = 0; n < 300; n++) {
			Entity x = all.get(r.nextInt(all.size()));
			// Every fiftieth pass destroys an entity instead, which exercises removal from the
			// sorted list.
			if(n % 50 == 49) {
				x.destroy();
				all.remove(x);
			} else
				x.setDepth(r.nextInt(12) - 6);
			assertEquals(all.size(), Scene.instances.size());
			for(int i = 0; i < Scene.instances.size(); i++) {
				assertEquals(i, Scene.instances.get(i).getListPosition());
				assertTrue(i == 0 || Scene.instances.get(i - 1).getDepth() >= Scene.instances.get(i).getDepth());
			}
		}
	}

	@Test
	void alarmCountsDownByTimeFiresOnceAndCanBeReArmed() {
		// Alarm 3 drops 1.5, 1.0, 0.5, 0 and fires at step 3, is re-armed to 1, then drops 0.5, 0
		// and fires at step 5.
		Main.time = 0.5;
		e.alarm[3] = 1.5f;
		for(step = 1; step <= 8; step++)
			e.step();
		assertEquals(List.of(3, 5), fired);
	}

	@Test
	void animationEndsOncePerStepWhenTheImageWraps() {
		e.tex = new Tex("t", new Texture[3]);
		// Each run is {imageSpeed, time, expected image, total ends} over 3 frames. The first run
		// gives 7 → 1 with one end despite two wraps. The second gives 1 → 2 with no wrap. The
		// third gives 2 − 4 = −2 → 1, a backward wrap, so ends reaches 2.
		float[][] runs = { { 1, 7, 1, 1 }, { 1, 1, 2, 1 }, { -4, 1, 1, 2 } };
		for(float[] run : runs) {
			e.imageSpeed = run[0];
			Main.time = run[1];
			e.step();
			assertEquals(run[2], e.image, 1e-6);
			assertEquals(run[3], ends);
		}
	}
}
