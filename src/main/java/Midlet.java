/*
 * Entry point. On the first start it creates a GameData and starts its thread. Later starts show a
 * screen, and a new GameData is created when pauseApp has released the old one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	protected void startApp() {
		// startCount is static, so the thread is started once per class load.
		if (startCount == 0) {
			new GameData(this, 0).startThread();
			startCount++;
		} else {
			showScreen();
		}
	}
	
	protected void pauseApp() {
		releaseScreen();
	}
	protected void destroyApp(boolean unconditional) {
	}
	
	public void releaseScreen()
	{
		screen = null;
	}
	
	public void showScreen ()
	{
		if(screen == null)
		{
			screen = new GameData(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}
	
	public void dropScreen()
	{
		releaseScreen();
	}
	
	public void restoreScreen() {
		showScreen();
	}
	
	private GameData screen;
	public static int startCount = 0;
}
