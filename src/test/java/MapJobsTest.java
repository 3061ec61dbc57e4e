/*
 * Plays the map-side features of a game through key presses and injected scripts, then checks
 * states, tiles, camera and world flags after each step. Most tests begin with GameDriver.newGame
 * on scene 118 and move with walk, which waits for each change of tile. record and the condition
 * in newGameFromTitle note states while polling, since a state can come and go between two polls.
 * Tests that change shared data, such as EffectData.storyLines, restore it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The map jobs: new game, story crawl, walking, the 修为-cap gate, talk and scripts, task log, key 7. */
public class MapJobsTest extends GameDriver {

	/** Waits until the state is s, noting every state seen on the way. */
	static Vector<Integer> record(final int s) {
		// A state is added only when it differs from the last one noted, so a state held across
		// many polls appears once; a state shorter than one poll can still be missed.
		final Vector<Integer> seen = new Vector<Integer>();
		waitUntil("state " + s, () -> {
			if (seen.isEmpty() || seen.lastElement() != GameCanvas.currentState)
				seen.add(Integer.valueOf(GameCanvas.currentState));
			return GameCanvas.currentState == s;
		});
		return seen;
	}

	/**
	 * Compares one "c,r" string so that a failure shows both coordinates.
	 */
	static void assertTile(int c, int r) {
		assertEquals(c + "," + r, tile()[0] + "," + tile()[1]);
	}

	@Test
	public void newGameFromTitle() {
		toTitle();
		// Values set before the start, each of which the new game has to reset (checked below).
		run(() -> {
			GameWorld.gold = 999;
			GameWorld.bag = new byte[48][3];
			GameWorld.bag[0] = new byte[] { 5, 1, 1 };
			SceneLoader.flagBuffer[1] = 1;
			GameCanvas.functionMax = 4;
			GameCanvas.taskIndex = 2;
			GameWorld.partyIndices = new byte[] { 0, 1 };
			GameWorld.partyLeader = 1;
			// Cleared so that the bubble's start, which state 14 sets, is seen even if state 14
			// passes between two polls.
			GameCanvas.game.bubbleActive = false;
		});
		press(RIGHT);
		press(FIRE);
		final Vector<Integer> seen = new Vector<Integer>();
		waitUntil("the greeting", () -> {
			if (GameCanvas.game.bubbleActive && !seen.contains(14))
				seen.add(14); // state 14 starts the map-name bubble
			if (!seen.contains((int) GameCanvas.currentState))
				seen.add((int) GameCanvas.currentState);
			return GameCanvas.currentState == 10;
		});
		// The order of first sightings: 1, 12, 14 (through the bubble), the map state 7, then the
		// greeting state 10.
		assertEquals("[1, 12, 14, 7, 10]", seen.toString());
		assertEquals(0, GameWorld.gold);
		assertEquals(0, GameWorld.bag[0][0]);
		assertEquals(0, SceneLoader.flagBuffer[1]);
		assertEquals(0, GameCanvas.functionMax);
		assertEquals(0, GameCanvas.taskIndex);
		assertEquals(1, GameWorld.partyIndices.length);
		assertEquals(0, GameWorld.partyLeader);
		assertEquals(118, GameWorld.pendingId);
		assertEquals(1, GameWorld.mapView.mapId);
		assertTile(7, 15);
		assertEquals(0, player().facing);
		assertEquals(160, GameWorld.npcs[1].posY);
		// Pressing through the greeting is what sets flagBuffer[2].
		while (GameCanvas.currentState != 7)
			press(FIRE);
		assertEquals(1, SceneLoader.flagBuffer[2]);
	}

	@Test
	public void storyCrawl() {
		newGame();
		walk(RIGHT, 6);
		walk(UP, 5);
		// Stepping onto the gate (13,10) passes through states 13 and 1 before the crawl, state
		// 39.
		Vector<Integer> seen = record(39);
		assertTrue(seen.toString(), seen.contains(13) && seen.contains(1));
		assertEquals(GameCanvas.instance.storyText, GameCanvas.crawlText);
		int c = GameCanvas.counter;
		frames(10);
		assertTrue("the text scrolls", GameCanvas.counter > c);
		assertTrue(shown("跳过"));
		press(LSK);
		waitState(7);
		assertEquals(0, GameWorld.pendingId);
		assertEquals(2, GameWorld.mapView.mapId);
		assertTile(7, 17);
		assertFalse(GameCanvas.introPending);
	}

	@Test
	public void walking() {
		newGame();
		walk(LEFT, 6);
		// Three more taps at the edge do not move the player; walk would hang here, since it waits
		// for a step.
		press(LEFT, 3);
		frames(20);
		assertTile(1, 15);
		// Digit keys with codes 54, 50, 52 and 56 each move one tile, and the four steps end where
		// they began.
		walk(54, 1);
		walk(50, 1);
		walk(52, 1);
		walk(56, 1);
		assertTile(1, 15);
		walk(RIGHT, 6);
		walk(UP, 5);
		// At (7,10) UP is blocked, and the camera stays at the map's origin.
		press(UP, 3);
		frames(20);
		assertTile(7, 10);
		assertEquals(0, WorldMap.cameraX);
		assertEquals(0, WorldMap.cameraY);
	}

	@Test
	public void capGate() {
		toScene0();
		run(() -> GameWorld.heroes[0].exp = 199999);
		walk(DOWN, 1);
		waitUntil("scene 118's map", () -> GameWorld.mapView.mapId == 1 && GameCanvas.currentState == 7);
		assertTile(12, 10);
		frames(5);
		// At 200000 the step right enters scene 0 (map 2), and its entry check opens the cap offer
		// with menuIndex 1; giving it up leaves the player on map 2.
		run(() -> GameWorld.heroes[0].exp = 200000);
		walk(RIGHT, 1);
		waitState(99);
		assertEquals(1, GameCanvas.menuIndex);
		press(RSK);
		waitState(7);
		assertEquals(2, GameWorld.mapView.mapId);
	}

	@Test
	public void elderTalk() {
		newGame();
		walk(UP, 5);
		press(FIRE);
		waitState(10);
		Vector<String> messages = new Vector<String>();
		// Collects each distinct message of state 40 until the choice list, state 24, appears.
		while (GameCanvas.currentState != 24) {
			if (GameCanvas.currentState == 40 && !messages.contains(GameCanvas.messageLines[0]))
				messages.add(GameCanvas.messageLines[0]);
			press(FIRE);
		}
		assertEquals("[得到草药X3, 得到虎魂X2, 得到1级灵石X1, 得到精元丹X1, 得到金钱500两, 获得配方：虎魄]",
				messages.toString());
		assertEquals(500, GameWorld.gold);
		assertEquals(200, GameWorld.heroes[0].exp);
		assertEquals(4, GameCanvas.functionMax);
		assertEquals(1, GameCanvas.taskIndex);
		assertEquals(1, GameWorld.flags[0]);
		assertEquals("setInfo: the quest marker over the guard of map 2", "2,112,144",
				WorldMap.effectMapId + "," + WorldMap.effectX + "," + WorldMap.effectY);
		assertEquals(1, SceneLoader.flagBuffer[1]);
		assertEquals(0, GameCanvas.listIndex);
		// The list stops at its ends rather than wrapping: five DOWNs from 0 reach 4.
		press(DOWN, 5);
		assertEquals(4, GameCanvas.listIndex);
		press(UP);
		assertEquals(3, GameCanvas.listIndex);
		press(DOWN);
		press(FIRE);
		waitState(7);
		// the script's complete 0 let the player go
		walk(DOWN, 1);
		walk(UP, 1);
		// A second talk goes straight to the choice list with no gifts, so gold stays at 500, and
		// RSK does not leave the list.
		press(FIRE);
		waitState(24);
		assertEquals(500, GameWorld.gold);
		press(RSK);
		assertEquals(24, GameCanvas.currentState);
	}

	@Test
	public void scriptCommands() {
		newGame();
		script("showAction 1,7"); // the elder's sprite has no frames for action 7: it plays action 0
		MapPuzzleTest.toPuzzle(RIGHT, 103);
		assertTrue("the camera scrolled down", WorldMap.cameraY > 0);
		script("drawStone true");
		final int[] lowest = new int[1];
		final int until = GameCanvas.frame + 250; // every particle passes the top at least once
		waitUntil("250 frames", () -> {
			// Tracks the largest y that any particle reaches; a respawn far below the screen would
			// push it past screenHeight + 40.
			for (short[] p : WorldMap.particles)
				lowest[0] = Math.max(lowest[0], p[1]);
			return GameCanvas.frame >= until;
		});
		assertTrue("respawned just below the screen: " + lowest[0], lowest[0] <= WorldMap.screenHeight + 40);
		script("drawStone false");
	}

	@Test
	public void taskLog() {
		newGame();
		press(STAR);
		waitState(65);
		frames(2);
		assertEquals(43, GameCanvas.backState);
		assertEquals("进村后去见村长", String.join("", GameCanvas.taskChars));
		String task = EffectData.storyLines[0];
		try {
			// A 50-character task needs two pages; RIGHT stops at the last page, so two presses
			// give page 1.
			run(() -> EffectData.storyLines[0] = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
			frames(2);
			assertEquals(2, GameCanvas.pageCount);
			press(RIGHT, 2);
			assertEquals(1, GameCanvas.pageIndex);
			press(LEFT);
			assertEquals(0, GameCanvas.pageIndex);
		} finally {
			// Restored because storyLines is shared with the later tests in the same run.
			EffectData.storyLines[0] = task;
		}
		press(RSK);
		waitState(7);
	}

	@Test
	public void swordFlightHint() {
		newGame();
		walk(UP, 5);
		elderChoice(4); // after the gifts (shopMax 3), 离开
		waitState(7);
		// Without 驭剑飞行 learned, key 7 only opens a message, and the guide stays off after the
		// message closes too.
		press(NUM7);
		waitState(40);
		assertEquals("您尚未学习到“驭", GameCanvas.messageLines[0]);
		assertFalse(GameWorld.guideActive);
		while (GameCanvas.currentState != 7)
			press(FIRE);
		assertFalse(GameWorld.guideActive);
	}
}
