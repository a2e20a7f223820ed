/*
 * Checks that V3D's speed changes stop at zero length, or at the target, instead of overshooting.
 */
package calc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class V3DTest{
	
	@Test
	public void accelerateBrakesToZeroWithoutReversing() {
		V3D v = new V3D(3, 0, 4);
		v.accelerate(-2);
		assertEquals(3, v.len(), 1e-9);
		assertEquals(0.6, v.x() / v.len(), 1e-9);
		assertTrue(v.accelerate(-10).isZero());
		assertTrue(v.accelerate(5).isZero());
	}
	
	@Test
	public void accelerateTowardsStopsOnItsTarget() {
		V3D target = new V3D(10, 0, 0);
		V3D v = new V3D(0, 0, 0);
		v.accelerateTowards(target, 4);
		assertEquals(4, v.x(), 1e-9);
		// Steps of 4 from 0 toward 10 give 4, then 8, then 10 rather than 12.
		v.accelerateTowards(target, 4).accelerateTowards(target, 4);
		assertTrue(v.equals(target));
		assertTrue(v.accelerateTowards(target, 4).equals(target));
	}
}
