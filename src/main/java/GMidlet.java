import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the canvas and runs it on its own thread; later starts
 * only show it again.
 */
public final class GMidlet extends MIDlet {

    static GMidlet midlet;
    static String appVersion;
    // True when MIDlet-Info-URL is set; it adds the extra main-menu item
    static boolean extendedMenu;
    private MainCanvas canvas;

    public GMidlet() {
        midlet = this;
        appVersion = getAppProperty("MIDlet-Version");
        extendedMenu = getAppProperty("MIDlet-Info-URL") != null;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(final boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Opens MIDlet-Info-URL. exitRequested is set when the platform needs the MIDlet to close
     * before it can open the address.
     */
    void openInfoUrl() {
        try {
            MainCanvas.exitRequested = platformRequest(getAppProperty("MIDlet-Info-URL"));
        }
        catch (ConnectionNotFoundException ex) {
            System.out.println("E:openInfoUrl" + ex.getMessage());
        }
    }
}
