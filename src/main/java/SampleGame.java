/*
 * MIDlet entry point: creates one SampleCanvas on the first start, reuses it afterwards, and makes
 * it the current display on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SampleGame extends MIDlet {
    private SampleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new SampleCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
