import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The more-games page (state 115, title RSK): four titles, LEFT/RIGHT, RSK back to the
 * title, LSK downloads the title shown: the MIDlet asks the phone for the link, then exits. Alone:
 * it ends the MIDlet.
 */
public class MoreGamesTest extends GameDriver {

	@Test
	public void moreGames() {
		final String[] url = catchPlatformRequest();
		toTitle();
		press(RSK);
		Assert.assertEquals(115, GameCanvas.currentState);
		press(LEFT);
		Assert.assertEquals(3, GameCanvas.counter);
		press(RIGHT, 2);
		Assert.assertEquals(1, GameCanvas.counter);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
		press(RSK);
		press(RIGHT);
		GameMIDlet game = GameMIDlet.instance;
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyPressed(LSK);
			}
		});
		waitExit();
		Assert.assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		Assert.assertEquals("N73", GameMIDlet.serviceParams[0]); // the JAD's Term
		Assert.assertEquals("Nokia", GameMIDlet.serviceParams[1]);
		waitOff("the download link", new Condition() {
			public boolean holds() {
				return url[0] != null;
			}
		});
		Assert.assertTrue(url[0], url[0].indexOf("resId=RESOURCE_ID_2&") > 0);
		Assert.assertTrue(url[0], url[0].endsWith("&brand=Nokia&series=N73"));
		Assert.assertEquals("asked before the exit", "running", url[1]);
	}
}
