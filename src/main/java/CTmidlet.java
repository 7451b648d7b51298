/*
 * MIDlet lifecycle that builds one GameCanvas on first start, passes pauses to it as a hide
 * notification, and on destroy tears it down before telling the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
	public static CTmidlet instance;
	GameCanvas canvas;
	public CTmidlet() {
		super();
		instance = this;
	}

	public void startApp() {		
		// MIDP calls startApp again when resuming after a pause, so this check keeps the existing
		// canvas.
		if(canvas == null){
			canvas = new GameCanvas(this, Display.getDisplay(this));
		}
	}

	public void pauseApp() {
		if(canvas != null){
			canvas.hideNotify();
		}
	}
	
	public void destroyApp(boolean unconditional) {
		if(canvas != null){
			canvas.destroy();
			canvas = null;			
			try{
				System.gc();
				Thread.sleep(1);
				System.gc();
				Thread.yield();
			}catch(Exception e){
				;
			}
			notifyDestroyed();
		}		
	}

}
