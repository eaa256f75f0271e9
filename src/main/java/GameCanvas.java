/*
 * Turns device key events into per-frame key states for 23 logical keys and paces the game loop.
 * keyPressed and keyReleased map each code to a slot and set its bit in pressed and released
 * masks. updateKeys, called once per frame, folds those masks into keyStates and then cancels
 * opposing directions. Painting goes to PuzzleGame, and waitForNextFrame holds frames to about 33
 * ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas implements Runnable {

    public GameCanvas(MIDlet midlet1) {
        setFullScreenMode(true);
        midlet = midlet1;
        keyStates = new int[23];
        m_visible = true;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static final void clearKeyStates(int keys[]) {
        for(int i = 0; i < keys.length; i++) {
            keyStates[keys[i]] = 0;
        }

    }

    public final void suspend() {
        hideNotify();
    }

    /**
     * Digits '0' to '9' map to slots 0 to 9, '*' to 10 and '#' to 11, and the listed negative
     * codes to 12 to 22. Anything else gives -1 and is ignored. Each slot is a bit position in the
     * masks, so slots must stay below 32.
     */
    public static final int mapKey(int key) {
        System.out.println(key);
        switch(key) {
        case -62:
            return 18;
        case -61:
            return 17;
        case -60:
            return 16;
        case -59:
            return 15;
        case -50:
            return 21;
        case -26:
            return 19;
        case -11:
            return 22;
        case -10:
            return 14;
        case -8:
            return 20;
        case -4:
            return 13;
        case -1:
            return 12;
        case 35:
            return 11;
        case 42:
            return 10;
        case 48:
            return 0;
        case 49:
            return 1;
        case 50:
            return 2;
        case 51:
            return 3;
        case 52:
            return 4;
        case 53:
            return 5;
        case 54:
            return 6;
        case 55:
            return 7;
        case 56:
            return 8;
        case 57:
            return 9;
        }
        return -1;
    }

    /**
     * When nextScene is 3, the game pauses and every direction and fire slot is cleared, so keys
     * held while hidden do not act on return.
     */
    protected final void hideNotify() {
        System.gc();
        m_visible = false;
        if(PuzzleGame.nextScene == 3) {
            PuzzleGame.pauseGame();
            clearKeyStates(keyGroupLeft);
            clearKeyStates(keyGroupUp);
            clearKeyStates(keyGroupDown);
            clearKeyStates(keyGroupRight);
            clearKeyStates(keyGroupFire);
        }
    }

    /**
     * Bit 4 is set from the frame a press is folded in until its release is, so this is true the
     * whole time a key is held.
     */
    public static final boolean isKeyReleased(int keyCode) {
        if((keyStates[keyCode] & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 2 is set only in the frame a press is folded in, so this is true for one frame per
     * press.
     */
    public static final boolean isKeyDown(int keyCode) {
        if((keyStates[keyCode] & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isAnyKeyDown(int keyCode[]) {
        for(int i = 0; i < keyCode.length; i++) {
            if((keyStates[keyCode[i]] & 2) != 0) {
                return true;
            }
        }

        return false;
    }

    protected final synchronized void keyPressed(int key) {
        if((key = mapKey(key)) != -1) {
            pressedKeys |= 1 << key;
        }
    }

    protected final synchronized void keyReleased(int key) {
        if((key = mapKey(key)) != -1) {
            releasedKeys |= 1 << key;
        }
    }

    public final void paint(Graphics g) {
        if (!m_visible)
            return;
        PuzzleGame.paint(g);
    }

    public final void refresh() {
        try {
            repaint();
            serviceRepaints();
            return;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void setScreenClip(Graphics g) {
        g.setClip(0, 0, 132, 176);
    }

    public final void run() {
        for(m_running = true; m_running;) {
            repaint();
            serviceRepaints();
        }

    }

    protected final void showNotify() {
        m_visible = true;
    }

    protected static final void updateKeys() {
        // This locks the same canvas that keyPressed and keyReleased synchronize on, so the masks
        // can't change mid-fold.
        synchronized(Incadia.s_gameCanvas) {
            int i = 1;
            for(int j = 0; j < 23; j++) {
                // A release folded in the same frame as a press wins, clearing the slot so the
                // press is never seen.
                if((releasedKeys & i) != 0) {
                    keyStates[j] = 0;
                } else {
                    // A slot goes to 6 (bits 2 and 4) on the press frame, 4 on later held frames,
                    // and 0 after release. A repeated press while bit 4 is set does not restart
                    // it.
                    if((keyStates[j] & 2) != 0) {
                        keyStates[j] = 4;
                    }
                    if((pressedKeys & i) != 0 && (keyStates[j] & 4) == 0) {
                        keyStates[j] = 6;
                    }
                }
                i <<= 1;
            }

            releasedKeys = 0;
            pressedKeys = 0;
        }
        // Up is checked before down and left before right, so when both keys of a pair are pressed
        // in one frame the first wins. Keys 1, 3, 7 and 9 sit in two groups. Since bit 2 is
        // tested, this acts only on press frames.
        if(isAnyKeyDown(keyGroupUp)) {
            clearKeyStates(keyGroupDown);
        }
        if(isAnyKeyDown(keyGroupDown)) {
            clearKeyStates(keyGroupUp);
        }
        if(isAnyKeyDown(keyGroupLeft)) {
            clearKeyStates(keyGroupRight);
        }
        if(isAnyKeyDown(keyGroupRight)) {
            clearKeyStates(keyGroupLeft);
        }
    }

    /**
     * When ahead of schedule it waits out the gap and then moves the schedule by 33 ms:
     * nextFrameTime 1000 at time 990 waits 10 ms and sets 1033. When behind, it resets to now plus
     * 33 and only yields, so lost time is not made up.
     */
    public final void waitForNextFrame() {
        m_oldTime = m_currentTime;
        m_currentTime = System.currentTimeMillis();
        try {
            if(nextFrameTime > m_currentTime) {
                synchronized(this) {
                    wait(nextFrameTime - m_currentTime);
                    nextFrameTime = nextFrameTime + 33L;
                }
            } else {
                nextFrameTime = m_currentTime + 33L;
                Thread.yield();
            }
        } catch(InterruptedException interruptedexception) {
        }

        animFrame++;
        frameCount++;
        if(animFrame == 30) {
            animFrame = 0;
        }
    }

    public long m_oldTime;
    public long nextFrameTime;
    public long m_currentTime;
    public static int animFrame;
    public static final int keyGroupUp[] = {
        1, 2, 3, 15
    };
    public static final int keyGroupDown[] = {
        7, 8, 9, 16
    };
    public static final int keyGroupLeft[] = {
        1, 4, 7, 17
    };
    public static final int keyGroupRight[] = {
        3, 6, 9, 18
    };
    public static final int keyGroupFire[] = {
        5, 19
    };
    public static boolean m_visible;
    public boolean m_running;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int keyStates[];
    public static int frameCount;
    public static MIDlet midlet;

}
