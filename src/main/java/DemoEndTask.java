/*
 * A one-shot timer task that, after the given delay, ends demo play, reloads canvas images and
 * fonts, switches the canvas to state 12 and repaints.
 */
import java.util.TimerTask;

public class DemoEndTask extends TimerTask 
{
	public static void scheduleDemoEnd(long millis)
	{
		new java.util.Timer().schedule(new DemoEndTask(), millis);
	}

	public void run() 
	{
	SmsWrapperCanvas.log("Demo Time ended!");
	GloftCHUK.demoRunning=false;
        SmsWrapperCanvas.demoEnabled=true;
	SmsWrapperCanvas.instance.loadImages();
	SmsWrapperCanvas.instance.loadFonts();
	SmsWrapperCanvas.instance.setState(12, 0);
	SmsWrapperCanvas.instance.repaint();
	}
}
