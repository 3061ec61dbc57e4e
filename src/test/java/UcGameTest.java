import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * GameMIDlet.openUcGame: no code calls it, so the test calls it as a caller
 * would, on the event thread. It asks the phone for the UC game portal, then exits. Alone: it ends
 * the MIDlet.
 */
public class UcGameTest extends GameDriver {

	@Test
	public void openUcGame() {
		final String[] url = catchPlatformRequest();
		toTitle();
		GameMIDlet game = GameMIDlet.instance;
		run(new Runnable() {
			public void run() {
				GameMIDlet.instance.openUcGame();
			}
		});
		Assert.assertNull(GameMIDlet.instance);
		Assert.assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		waitOff("the portal link", new Condition() {
			public boolean holds() {
				return url[0] != null;
			}
		});
		Assert.assertTrue(url[0], url[0].startsWith("http://g1.ucweb.com:8040/ucgame/"));
		Assert.assertEquals("asked before the exit", "running", url[1]);
	}
}
