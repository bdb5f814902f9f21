/*
 * Checks Transform's 4.12 fixed-point math (4096 = 1.0), reading a row-major 3x4 matrix whose
 * translation is in elements 3, 7 and 11.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 4.12 fixed-point math the cameras rest on, through Transform. */
public class TransformTest {
	private static void assertNear(int expected, int actual) {
		assertEquals(expected, actual, 8);
	}

	@Test
	public void translateAfterRotateMovesInTheTurnedFrame() {
		Transform t = new Transform();
		t.translate(100, 0, 0);
		t.rotate(0, 4096, 0, 1024); // a quarter turn about y
		t.translate(1000, 0, 0);
		// A quarter turn about y sends local x to world -z, so the second move of 1000 lands at z
		// = -1000 while x stays 100.
		assertNear(100, t.getElement(3));
		assertNear(-1000, t.getElement(11));
		assertNear(0, t.getElement(0));
	}

	@Test
	public void invertUndoesARotatedTranslatedPose() {
		Transform t = new Transform();
		t.translate(500, -200, 3000);
		t.rotate(0, 4096, 0, 700);
		t.rotate(4096, 0, 0, 300);
		Transform inverse = new Transform();
		inverse.copyFrom(t);
		inverse.invert();
		t.multiply(inverse);
		for (int i = 0; i < 12; i++) {
			// Elements 0, 5 and 10 are the diagonal, so the product must come back to the
			// identity.
			assertNear(i % 5 == 0 ? 4096 : 0, t.getElement(i));
		}
	}

	@Test
	public void lookAtPointsTheZAxisAtTheTargetFromTheEye() {
		Transform t = new Transform();
		t.lookAt(1000, 2000, 3000, 1000 + 3000, 2000, 3000 + 4000, 0, 4096, 0);
		// The eye-to-target direction is (3000, 0, 4000), of length 5000, so the z column must be
		// 3/5 and 4/5 of 4096.
		assertNear(4096 * 3 / 5, t.getElement(2));
		assertNear(0, t.getElement(6));
		assertNear(4096 * 4 / 5, t.getElement(10));
		assertNear(4096, t.getElement(5)); // y stays up
		assertNear(1000, t.getElement(3));
		assertNear(2000, t.getElement(7));
		assertNear(3000, t.getElement(11));
	}
}
