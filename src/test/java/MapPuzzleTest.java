import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map puzzles (plates and switch stones on map 103, ice plates on map 66) and the 0-key
 * art on map 103. Scene 0's east gate (13,10) leads to scene 103, its west gate (1,10) to scene 66.
 */
public class MapPuzzleTest extends GameDriver {

	static void assertTile(int c, int r) {
		assertEquals(c + "," + r, tile()[0] + "," + tile()[1]);
	}

	/** New game, to scene 0, through the gate on the key's side, to map mapId at tile (2,25). */
	static void toPuzzle(int key, final int mapId) {
		toScene0();
		walk(key, 6);
		walk(UP, 7);
		waitUntil("map " + mapId, () -> GameWorld.mapView.mapId == mapId && GameCanvas.currentState == 7);
		frames(5);
		assertTile(2, 25);
	}

	/** Whether the 0-key art's hint (it blinks) is drawn within a few frames. */
	static boolean hint() {
		for (int i = 0; i < 4; i++)
			if (shown("0键施展神原之术"))
				return true;
		return false;
	}

	@Test
	public void platesAndSwitchStones() {
		toPuzzle(RIGHT, 103);
		final short[][] sg = WorldMap.puzzleData; // rows {type, x, y, -, state, flag}: goal, switch, plate
		walk(UP, 2);
		frames(4);
		assertEquals("the plate is down while stood on", 1, sg[2][4]);
		assertEquals(1, sg[2][5]);
		walk(UP, 1);
		waitUntil("the plate rises once left", () -> sg[2][4] == 0);
		press(DOWN);
		frames(10);
		assertTile(2, 22); // the risen stone blocks the way back
		walk(UP, 1); // onto the switch plate: it turns off, no switch is on, the goal opens
		waitState(40);
		assertEquals("成功！", GameCanvas.messageLines[0]);
		assertEquals(0, sg[1][4]);
		assertEquals(1, sg[0][4]);
		while (GameCanvas.paused || GameCanvas.currentState != 7)
			press(FIRE);
		frames(10); // the message came up mid-step (the switch turns off as the tile is claimed)
		walk(UP, 2);
		assertTile(2, 19); // through the open goal
	}

	@Test
	public void icePlates() {
		toPuzzle(LEFT, 66);
		walk(UP, 1);
		press(UP); // onto the ice plate (2,23): keys stop, and after 6 steps of the count it sends the player off
		waitUntil("the ice holds the player", () -> WorldMap.stepCount > 0);
		waitUntil("the player at (48,416)", () -> player().posX == 48 && player().posY == 416);
		frames(2);
		assertEquals(0, WorldMap.stepCount);
		assertTile(3, 25);
		walk(UP, 1);
		assertTile(3, 24);
	}

	@Test
	public void zeroKeyArt() {
		newGame();
		press(NUM0);
		assertEquals("not before flag 150, off map 103", 7, GameCanvas.currentState);
		toPuzzle(RIGHT, 103);
		final short[][] sg = WorldMap.puzzleData;
		assertEquals("the cave's entry teaches the art", 1, SceneLoader.flagBuffer[150]);
		assertTrue(hint());
		assertEquals("changeBGM on entry: track 0", 0, Controller.currentId);
		walk(UP, 3);
		waitUntil("the plate rises", () -> sg[2][4] == 0);
		press(NUM0);
		assertEquals(42, GameCanvas.currentState);
		waitState(7);
		assertTile(2, 25);
		assertEquals(0, player().facing);
		assertEquals("the puzzle is reset", 1, sg[2][4]);
		assertEquals(0, sg[2][5]);
		run(() -> SceneLoader.flagBuffer[152] = 1); // the art is spent: the puzzle is dropped
		frames(2);
		assertNull(WorldMap.puzzleData);
		assertFalse(hint());
		press(NUM0);
		assertEquals(7, GameCanvas.currentState);
	}
}
