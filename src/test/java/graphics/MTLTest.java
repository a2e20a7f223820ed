/*
 * Checks that MTL parses a material file into Material objects and resolves map_Kd to a texture
 * already loaded into GFX. A 3x2 PNG is loaded first so the material can find it by name. The
 * file's comment line, indented keys and blank line are all accepted.
 */
package graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTLTest {
	@TempDir
	Path dir;

	@Test
	void materialGetsTheFilesValues() throws Exception {
		TestGL.init();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("mtlSkin.png").toFile());
		GFX.gfx.loadTexture(dir.resolve("mtlSkin.png").toString());
		Files.writeString(dir.resolve("t.mtl"), "# test\nnewmtl skin.png\n  Ka 0.1 0.2 0.3\n"
				+ "  Kd 0.4 0.5 0.6\n  Ks 0.7 0.8 0.9\n  Ns 500\n  d 0.5\n  map_Kd textures/mtlSkin.png\n"
				+ "\nnewmtl plain\nKd 1 0 0\n");
		// Constructing MTL on the folder reads t.mtl; materials are then fetched by file name and
		// material name.
		new MTL(dir.toFile());
		Material m = MTL.getMaterial("t.mtl", "skin.png");
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f, 1 }, m.ambientColor, 1e-6f);
		// The diffuse colour's fourth value is the d value, 0.5, while ambient and specular end in
		// 1.
		assertArrayEquals(new float[] { 0.4f, 0.5f, 0.6f, 0.5f }, m.diffuseColor, 1e-6f);
		assertArrayEquals(new float[] { 0.7f, 0.8f, 0.9f, 1 }, m.specularColor, 1e-6f);
		assertArrayEquals(GFX.BLACK, m.emitColor);
		// Ns 500 is expected to come out as a specular weight of 64.
		assertEquals(64, m.specularWeight);
		assertEquals(0.5f, m.alpha);
		// textures/mtlSkin.png resolves to the texture named mtlSkin, the same 3 pixel wide object
		// loaded above.
		assertSame(GFX.tex("mtlSkin"), m.diffuseTex);
		assertEquals(3, m.diffuseTex.getWidth());
		Material plain = MTL.getMaterial("t.mtl", "plain");
		// plain is the file's second material, so its index is 1; it has only Kd and no texture.
		assertEquals(1, plain.index);
		assertNull(plain.diffuseTex);
	}
}
