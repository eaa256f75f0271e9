/*
 * Serves as the MIDlet entry point. The first startApp creates the canvas and a thread running
 * PuzzleGame.runLoop. When that loop returns, the canvas is suspended and released and the MIDlet
 * reports itself destroyed. Later startApp calls only make the existing canvas current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Incadia
extends MIDlet implements Runnable {

    private static boolean s_isStarted;
    public static GameCanvas s_gameCanvas;
    private Thread m_thread;

    protected final void destroyApp(boolean flag) {
    }

    final void exitApp() {
        notifyDestroyed();
    }

    protected final void pauseApp() {
    }

    public final void run() {
        PuzzleGame.runLoop();
        s_gameCanvas.suspend();
        s_gameCanvas = null;
        exitApp();
    }

    public final void startApp() {
        if(!s_isStarted) {
            s_gameCanvas = new GameCanvas(this);
            s_isStarted = true;
            m_thread = new Thread(this);
            m_thread.start();
            return;
        }
        Display.getDisplay(this).setCurrent(s_gameCanvas);
    }
}
