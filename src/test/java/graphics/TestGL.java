package graphics;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLOffscreenAutoDrawable;
import javax.media.opengl.GLProfile;

import main.Main;

/**
 * An offscreen GL context, current on the test thread, with GFX set up on it (needs a display,
 * e.g. xvfb-run).
 */
class TestGL {
	private static GLOffscreenAutoDrawable drawable;

	static void init() {
		// Only one context per JVM; later calls reuse it.
		if (drawable != null)
			return;
		Main.profile = GLProfile.get(GLProfile.GL2);
		drawable = GLDrawableFactory.getFactory(Main.profile).createOffscreenAutoDrawable(null,
				new GLCapabilities(Main.profile), null, 1, 1, null);
		// Current only on this thread, so tests must make their GL calls from it.
		drawable.getContext().makeCurrent();
		new GFX(drawable.getGL());
	}

	// The loaders prepend a res/ folder to the names they get; this reaches a file elsewhere.
	static String from(String resDir, Path file) {
		// With the working directory at /w and the file at /w/tmp/t.obj, from("res/models", file)
		// gives "../../tmp/t.obj".
		return Paths.get(resDir).toAbsolutePath().relativize(file.toAbsolutePath()).toString();
	}
}
