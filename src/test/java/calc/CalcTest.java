/*
 * Pins down calc.Calc with worked examples: wrapping into a range, angles measured with y pointing
 * down, which operand each in-place matrix product overwrites, Euler matrices, and parsing
 * whitespace-separated floats.
 */
package calc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CalcTest{
	
	@Test
	public void cyclicWrapsBelowZeroAndPastTheEnd() {
		assertEquals(15, Calc.cyclic(-1, 16));
		// -12 + 16 = 4; with three arguments the range starts at the second argument and ends
		// before the third, so 7 in [0, 5) wraps to 2 and 5 in [2, 4) wraps to 3.
		assertEquals(4, Calc.cyclic(-12, 16));
		assertEquals(0, Calc.cyclic(16, 16));
		assertEquals(2, Calc.cyclic(7, 0, 5));
		assertEquals(4, Calc.cyclic(-1, 0, 5));
		assertEquals(3, Calc.cyclic(5, 2, 4));
	}
	
	@Test
	public void dirCountsWithYPointingDown() {
		//W (v = -1) points along +pi/2, D (h = 1) along 0
		assertEquals(Math.PI / 2, Calc.dir(0, 0, 0, -1), 1e-9);
		assertEquals(0, Calc.dir(0, 0, 1, 0), 1e-9);
		double d = Calc.dir(3, 4, 3 + Math.cos(1), 4 - Math.sin(1));
		assertEquals(1, d, 1e-9);
	}
	
	@Test
	public void matrixProductsWriteIntoTheNamedOperand() {
		float[][] a = {{1, 2, 0}, {0, 1, 0}, {0, 0, 1}};
		float[][] b = {{1, 0, 0}, {3, 1, 0}, {0, 0, 1}};
		// Row 0 of a times b is 1*1 + 2*3 = 7 and 1*0 + 2*1 = 2. OptFirst must write the product
		// into its copy of a and OptLast into its copy of b, so each gets fresh clones.
		float[][] ab = {{7, 2, 0}, {3, 1, 0}, {0, 0, 1}};
		float[][] first = {a[0].clone(), a[1].clone(), a[2].clone()};
		Calc.matrixMultiply3OptFirst(first, b);
		float[][] last = {b[0].clone(), b[1].clone(), b[2].clone()};
		Calc.matrixMultiply3OptLast(a, last);
		for(int i = 0; i < 3; i++) {
			assertArrayEquals(ab[i], first[i], 1e-6f);
			assertArrayEquals(ab[i], last[i], 1e-6f);
		}
		float[] v = {1, 1, 0};
		assertArrayEquals(new float[] {3, 1, 0}, Calc.rotationMatrixPostMultiply(a, v), 1e-6f);
		// The variant without Opt returns a new array, so v must still hold its input.
		assertArrayEquals(new float[] {1, 1, 0}, v, 0);
	}
	
	@Test
	public void xyzMatrixMatchesTheProductOfItsAxisRotations() {
		float x = 0.3f, y = -0.7f, z = 1.1f;
		float[][] rx = Calc.makeEulerMatrix(new float[] {1, 0, 0}, x);
		float[][] ry = Calc.makeEulerMatrix(new float[] {0, 1, 0}, y);
		Calc.matrixMultiply3OptFirst(rx, ry);
		Calc.matrixMultiply3OptFirst(rx, Calc.makeZMatrix(z));
		float[][] m = Calc.makeXYZMatrixOpt(x, y, z, false, new float[3][3]);
		for(int i = 0; i < 3; i++) assertArrayEquals(rx[i], m[i], 1e-5f);
	}
	
	@Test
	public void getFloatArraySplitsOnSpacesAndTabs() {
		assertArrayEquals(new float[] {1.5f, -2, 3}, Calc.getFloatArray("1.5  -2 3"), 0);
		assertArrayEquals(new float[] {0, 4.25f, -1e-3f}, Calc.getFloatArray("\t0\t 4.25\t\t-1e-3 "), 0);
	}
}
