package graphics;

import javax.media.opengl.GL;

/**
 * Blend functions for Entity.bm; set() applies one with glBlendFunc.
 */
public enum BlendMode {
	NORMAL(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA),
	/**
	 * Adds light to what is already drawn, so the draw order of ADD entities does not change the
	 * result.
	 */
	ADD(GL.GL_SRC_ALPHA, GL.GL_ONE);

	private final int src, dst;

	private BlendMode(int src, int dst) {
		this.src = src;
		this.dst = dst;
	}

	public void set() {
		GFX.gl.glBlendFunc(src, dst);
	}
}
