import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The menu that stands in for the world map: each entry opens its screen, and that screen's own
 * exit key tears it down and brings the menu back.
 */
public class MenuTest {
	@Test
	public void eachScreenOpensAndItsExitKeyReturnsToTheMenu() {
		GameCanvas canvas = GameHarness.newGame();
		// Entry 2 opens the panel in state 3.
		GameHarness.openMenu(2);
		assertEquals(3, GameCanvas.gameState);
		assertNotNull(canvas.panel);
		GameHarness.softRight();
		assertEquals(0, GameCanvas.gameState);
		assertNull(canvas.panel);
		// Entries 3 to 8 are all shops and share state 4 and canvas.shop.
		for (int entry = 3; entry <= 8; entry++) {
			GameHarness.openMenu(entry);
			assertEquals(4, GameCanvas.gameState);
			assertNotNull(canvas.shop);
			GameHarness.softRight();
			assertEquals(0, GameCanvas.gameState);
			assertNull(canvas.shop);
		}
		GameHarness.openMenu(9);
		assertEquals(5, GameCanvas.gameState);
		GameHarness.softRight();
		assertEquals(0, GameCanvas.gameState);
		assertNull(canvas.enhance);
		// The box screen has no soft-right exit; fire closes it.
		GameHarness.openMenu(10);
		assertEquals(6, GameCanvas.gameState);
		GameHarness.fire();
		assertEquals(0, GameCanvas.gameState);
	}
}
