/*
 * Checks height lookup and collision on the started game's map. Setup raises six vertex heights
 * around two neighbouring cells. getHeight is then compared with plane interpolation over the
 * triangle a point falls in, with points on a cell's diagonal, and with the map's edges. The last
 * test calls collide directly on a detached sphere. All tests share the one game, the static map
 * and the heights written before them.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calc.V3D;

import jobs.Game;

import main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestMapRulesTest {
	static TestMap map;
	// cell (10,10) slants /, cell (11,10) slants \
	static int[] slash = { 10, 10 }, backslash = { 11, 10 };

	@BeforeAll
	static void start() throws Exception {
		Game.start();
		map = TestMap.me;
		// the map is flat: give the corners of the two cells, far from the player, heights off any one plane
		float[] h = { 0, 100, 0, 40, 300, 80 };
		// k walks the 3x2 vertex block with columns 10 to 12 and rows 10 to 11, so k=4 writes 300
		// to vertex (11,11); the index is (i + j*w)*stride, and offset 2 is z.
		for(int k = 0; k < 6; k++)
			map.model.getVData()[(10 + k % 3 + (10 + k / 3) * map.w) * map.model.getVStride() + 2] = h[k];
	}

	static double z(int i, int j) {
		return map.model.getVData()[(i + j * map.w) * map.model.getVStride() + 2];
	}

	static void check(int[] cell, double fx, double fy, double expected) {
		// Maps a cell plus a fraction of it to world x,y through pos and the two scales, the same
		// grid layout the vertex index uses.
		double h = map.getHeight(map.pos.x() + (cell[0] + fx) * map.xScale, map.pos.y() + (cell[1] + fy) * map.yScale);
		assertEquals(expected, h, 1e-3);
	}

	@Test
	void heightFollowsTheDrawnTrianglesInsideACell() {
		int[] c = backslash;
		double a = z(c[0], c[1]), b = z(c[0], c[1] + 1), cc = z(c[0] + 1, c[1] + 1), d = z(c[0] + 1, c[1]);
		check(c, 0, 0, a);
		// Backslash cell: a=100, b=300, cc=80, d=0. Since fx+fy<1, (.2,.3) lies in triangle a,d,b
		// and expects 100-20+60 = 140.
		check(c, .2, .3, a + .2 * (d - a) + .3 * (b - a));
		// (.7,.6) has fx+fy>1, so it lies in the triangle at cc: 80+66-32 = 114.
		check(c, .7, .6, cc - .3 * (cc - b) - .4 * (cc - d));
		c = slash;
		a = z(c[0], c[1]);
		b = z(c[0], c[1] + 1);
		cc = z(c[0] + 1, c[1] + 1);
		d = z(c[0] + 1, c[1]);
		// Slash cell: a=0, b=40, cc=300, d=100. Since fy>fx, (.2,.3) lies in triangle a,b,cc:
		// 12+52 = 64.
		check(c, .2, .3, a + .3 * (b - a) + .2 * (cc - b));
		// Since fx>fy, (.7,.6) lies in triangle a,d,cc: 70+120 = 190.
		check(c, .7, .6, a + .7 * (d - a) + .6 * (cc - d));
	}

	@Test
	void heightOnTheDiagonalLiesBetweenItsEnds() {
		for(double t : new double[] { .25, .5 }) {
			// The backslash diagonal runs from (12,10) to (11,11); at t=.5 the height is 0*.5 +
			// 300*.5 = 150.
			check(backslash, t, 1 - t, t * z(12, 10) + (1 - t) * z(11, 11));
			// The slash diagonal joins (10,10) and (11,11); at t=.25 the expected height is .75*0
			// + .25*300 = 75.
			check(slash, t, t, (1 - t) * z(10, 10) + t * z(11, 11));
		}
	}

	@Test
	void noHeightOutsideTheMap() {
		double x0 = map.pos.x(), y0 = map.pos.y(), x1 = x0 + (map.w - 1) * map.xScale;
		double x = x0 + 100 * map.xScale, y = y0 + 100 * map.yScale;
		assertTrue(Double.isNaN(map.getHeight(x0 - 1, y)));
		// x1 is the last vertex column and already gives NaN, while a point 1e-3 before it still
		// interpolates; the last row behaves the same way.
		assertTrue(Double.isNaN(map.getHeight(x1, y)));
		assertTrue(Double.isNaN(map.getHeight(x, y0 + (map.h - 1) * map.yScale)));
		assertEquals(z(map.w - 1, 100), map.getHeight(x1 - 1e-3, y), 1e-3);
	}

	@Test
	void collideRemovesTheSpeedIntoTheSurfaceOnly() {
		SphereEntity[] s = new SphereEntity[1];
		Game.gl(() -> {
			// The sphere is built on the GL thread and destroyed at once; collide is then called
			// on it directly from the test thread.
			s[0] = new SphereEntity(new V3D(0, 0, 0));
			s[0].destroy();
			return true;
		});
		SphereEntity e = s[0];
		V3D n = new V3D(0, .6, .8);
		e.speed.set(3, 0, -5);
		// speed·n is 0 + 0 - 4 = -4, so the part -4n is taken out; the tangential remainder has
		// length sqrt(18), which divides the friction term.
		e.collide(new V3D(1, 2, 3), V3D.ZERO, n, 2, .1);
		// the tangential part (3, 2.4, -1.8) is kept, less the friction of an impact at speed 4
		double f = 1 - .4 * Main.time / Math.sqrt(18);
		assertEquals(0, e.speed.distance(new V3D(3 * f, 2.4 * f, -1.8 * f)), 1e-9);
		// The position ends 18 along n from the point passed in.
		assertEquals(0, e.pos.distance(new V3D(1, 2 + .6 * 18, 3 + .8 * 18)), 1e-9);
		// collide also sets gnd to 1.
		assertEquals(1, e.gnd);
	}
}
