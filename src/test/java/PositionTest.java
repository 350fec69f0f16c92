/*
 * Checks sprite animations that Position loads from a .sprite file and its image, after starting a
 * game through GameHarness. Tests cover the rectangles of a frame, stepping and wrapping frames,
 * copies that keep their own frame and animation, and a missing file that yields no frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite animations read from .sprite files: frames step and wrap, the rectangles of a frame,
 * copies keep their own frame, a missing file draws nothing.
 */
public class PositionTest {
	private static Graphics g;

	@BeforeClass
	public static void lcdui() {
		GameHarness.newGame();
		// One 320x240 off-screen Graphics, built once, is the draw target for every test.
		g = Image.createImage(320, 240).getGraphics();
	}

	@Test
	public void framesStepWrapAndCarryTheirRectangles() {
		Position hero = new Position("/battle/act/feng.sprite", "/battle/act/feng.png");
		assertEquals(60, hero.frameHeight());
		assertEquals(-15, hero.getRectX(0));
		assertEquals(-55, hero.getRectY(0));
		assertEquals(30, hero.getRectWidth(0));
		assertEquals(55, hero.getRectHeight(0));
		assertEquals(-35, hero.getRectX(1));
		assertEquals(-40, hero.getRectY(1));
		assertEquals(25, hero.getRectWidth(1));
		assertEquals(20, hero.getRectHeight(1));
		// The first frame has rectangles 0 and 1 only, so index 2 must throw.
		try {
			hero.getRectX(2);
			fail("rect 2 does not exist");
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		hero.setAnimation(2);
		assertEquals(4, hero.getFrameCount());
		// Animation 2 has 4 frames: three updates give frames 1, 2, 3, and a fourth wraps to 0.
		for (int i = 1; i <= 3; i++) {
			hero.update();
			assertEquals(i, hero.frame);
			hero.draw(g, 160, 200);
		}
		hero.update();
		assertEquals(0, hero.frame);

		// The copy starts at the hero's frame 0; stepping it and switching it to animation 6 must
		// leave the hero at frame 0 of animation 2.
		Position copy = new Position(hero);
		copy.update();
		copy.setAnimation(6);
		assertEquals(0, hero.frame);
		assertEquals(2, hero.animation);
		assertEquals(1, copy.frame);
		assertEquals(10, copy.getRectX(1));
	}

	@Test
	public void aMissingFileGivesNoFramesAndDrawsNothing() {
		Position none = new Position("/battle/act/none.sprite", "/battle/act/none.png");
		// With no frames, update leaves frame at 0 and draw must not throw.
		assertEquals(0, none.getFrameCount());
		none.update();
		assertEquals(0, none.frame);
		none.draw(g, 160, 200);
	}
}
