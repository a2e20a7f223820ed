package graphics;

import com.jogamp.opengl.util.texture.Texture;

import java.awt.Point;

/**
 * A named texture of one or more frames, as GFX.loadTexture stores it.
 */
public class Tex {

	// Anchor of each compass orientation (GFX.EAST ... GFX.SOUTHEAST) in half widths and heights,
	// counted from the top left corner.
	private final static int[] ORIGIN_X = { 2, 2, 1, 0, 0, 0, 1, 2 };
	/**
	 * For example, the first orientation maps to (2, 1) half sizes, so a 64x32 texture anchors at
	 * (64, 16), the middle of its right edge.
	 */
	private final static int[] ORIGIN_Y = { 1, 0, 0, 0, 1, 2, 2, 2 };

	public String name;
	public Texture[] tex;
	public int length;
	private int currentFrame;

	public Tex(String name, Texture[] tex) {
		this.name = name;
		this.tex = tex;
		this.length = tex.length;
	}

	public int getWidth() {
		return tex[0].getImageWidth();
	}

	public int getHeight() {
		return tex[0].getImageHeight();
	}

	public Point getOrigin(int orientation) {
		// CENTER is answered before the tables are indexed.
		if (orientation == GFX.CENTER)
			return new Point(getWidth() / 2, getHeight() / 2);
		return new Point(getWidth() * ORIGIN_X[orientation] / 2, getHeight()
				* ORIGIN_Y[orientation] / 2);
	}

	public void enable(int frame) {
		currentFrame = frame;
		tex[frame].enable(GFX.gl);
		tex[frame].bind(GFX.gl);
	}

	/**
	 * This disables the frame given to the last enable, so calls must pair.
	 */
	public void disable() {
		tex[currentFrame].disable(GFX.gl);
	}
}
