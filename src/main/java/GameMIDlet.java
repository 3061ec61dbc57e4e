/*
 * Boots the game and drives its frame loop. The constructor stores the singleton, builds the
 * canvas and starts a thread whose run repaints the canvas every frameDelay milliseconds until
 * exitApp clears instance; startApp only puts the canvas on screen. openUcGame and launchDownload
 * hand a URL to the platform and then exit. launchDownload first calls detectBrand to fill
 * serviceParams with the Term property, a brand and four resource ids.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	static GameMIDlet instance;
	static String[] serviceParams = new String[7];
	static short frameDelay = 40;
	Thread gameThread;
	GameCanvas gameCanvas;
	char termCode = 0;

	public GameMIDlet() {
		instance = this;
		gameCanvas = new GameCanvas();
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void openUcGame() {
		try {
			this.platformRequest("http://g1.ucweb.com:8040/ucgame/wap/provider?&id=APP_ID&ch=CHANNEL_ID");
			this.exitApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void detectBrand() {
		serviceParams[0] = this.getAppProperty("Term");
		serviceParams[2] = "RESOURCE_ID_1";
		serviceParams[3] = "RESOURCE_ID_2";
		serviceParams[4] = "RESOURCE_ID_3";
		serviceParams[5] = "RESOURCE_ID_4";

		// Only the first character decides, except that a Term ending in "K1" is tested before the
		// K/S rule and maps to Moto; any other value leaves serviceParams[1] unchanged, which is
		// null on the first call.
		termCode = serviceParams[0].charAt(0);
		if (termCode == 'N')
			serviceParams[1] = "Nokia";
		else if (termCode == 'E' || termCode == 'C' || termCode == 'L'
				|| termCode == 'V')
			serviceParams[1] = "Moto";
		else if (serviceParams[0].endsWith("K1"))
			serviceParams[1] = "Moto";
		else if (termCode == 'K' || termCode == 'S')
			serviceParams[1] = "Sonyericsson";
	}

	/**
	 * serialNum 0 selects serviceParams[2] and 3 selects serviceParams[5].
	 */
	public void launchDownload(int serialNum) {
		this.detectBrand();
		try {
			this
					.platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="
							+ serviceParams[2 + serialNum]
							+ "&chargeMethod=S&feeType=F&brand="
							+ serviceParams[1]
							+ "&series="
							+ serviceParams[0]);
			this.exitApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startApp() {
		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * This ends once exitApp has cleared instance, and swallows every exception, so one failed
	 * repaint does not stop the loop. At 40 ms per sleep it repaints about 25 times a second.
	 */
	public void run() {
		while (instance != null) {
			try {
				gameThread.sleep(frameDelay);
				gameCanvas.repaint();
			} catch (Exception e) {
			}
		}
	}

}
