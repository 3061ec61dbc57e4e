import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title row 5 → "正在退出游戏" (state 16) → GameMIDlet.exitApp. Alone: it ends the MIDlet. */
public class ExitTest extends GameDriver {

	@Test
	public void exit() {
		toTitle();
		press(LEFT); // row 5
		GameMIDlet game = GameMIDlet.instance;
		press(FIRE);
		Assert.assertEquals(16, GameCanvas.currentState);
		int from = GameCanvas.frame;
		waitExit();
		Assert.assertTrue("the exit screen shows ~11 frames", GameCanvas.frame - from >= 8);
		// notifyDestroyed: the phone no longer runs the game (the JVM goes on in headless mode)
		Assert.assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
