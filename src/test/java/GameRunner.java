import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.rules.ExternalResource;

/**
 * Runs the real Incadia MIDlet in MicroEmulator's headless mode, in this JVM.
 * The game's classes come from MicroEmulator's own class loader, so their
 * static state is read and set by reflection; keys go through the host's display.
 */
public class GameRunner extends ExternalResource {

    // Siemens key codes, as GameCanvas.mapKey reads them
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    public MIDlet midlet;
    private ClassLoader loader;
    private Thread gameThread;
    private final Map<Integer, Integer> keyIndex = new HashMap<>();

    /** Starts the MIDlet and waits for its main menu. */
    @Override
    protected void before() throws Exception {
        // Starts the MIDlet named "Incadia" with target/classes as its class path, so the game
        // runs from the build output.
        Headless.main(new String[] {"--appclasspath", "target/classes", "Incadia"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Every game class must be looked up through this loader. Loading by name through the
        // test's own loader would give a second copy of each class, with its own static fields.
        loader = midlet.getClass().getClassLoader();
        // This runner takes scene 2 with its scene loop running as the main menu.
        waitFor("main menu", () -> getInt("PuzzleGame", "nextScene") == 2 && getBool("PuzzleGame", "sceneRunning"));
        // The game thread is any thread with an Incadia frame on its stack, and the last match
        // wins. after() joins it.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : thread.getValue()) {
                if (e.getClassName().equals("Incadia")) gameThread = thread.getKey();
            }
        }
        // without an audio device the host cannot open the WAV players, and each queued sound would reload them
        set("GameAssets", "soundOn", 1);
    }

    private Class<?> type(String name) throws Exception {
        // Initialising the class runs its static initialisers, so a field is never read before the
        // game would set it.
        return Class.forName(name, true, loader);
    }

    private Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String type, String name) throws Exception {
        // The null receiver limits get and set to static fields.
        return field(type, name).get(null);
    }

    public int getInt(String type, String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read as int.
        return ((Number) get(type, name)).intValue();
    }

    public boolean getBool(String type, String name) throws Exception {
        return (Boolean) get(type, name);
    }

    /** Sets a static field, converting the number to the field's own type. */
    public void set(String type, String name, Object value) throws Exception {
        Field f = field(type, name);
        Class<?> t = f.getType();
        // Field.set only widens, so an Integer cannot go into a byte field. The value is narrowed
        // here instead, so 300 becomes (byte) 44.
        if (value instanceof Integer && t == byte.class) value = (byte) (int) (Integer) value;
        if (value instanceof Integer && t == short.class) value = (short) (int) (Integer) value;
        f.set(null, value);
    }

    public Object call(String type, String name, Object... args) throws Exception {
        // Methods match by name and argument count only. With overloads of one arity, the first
        // one returned wins.
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    public int score() throws Exception {
        return getInt("PuzzleGame", "score");
    }

    public int[][] cells() throws Exception {
        // This is the live array, so writes to it change the game's board directly.
        return (int[][]) get("PuzzleGame", "cells");
    }

    /**
     * Presses and holds a key until the game loop has read it, then releases it until the loop has read that too,
     * through the host's display: a press and release that fall in one slow frame would be lost.
     */
    public void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // looked up once per key: many reflective calls would make the JVM define an accessor in the MIDlet's loader
        Integer key = keyIndex.get(keyCode);
        // mapKey turns a key code into its slot in keyStates.
        if (key == null) keyIndex.put(keyCode, key = (Integer) call("GameCanvas", "mapKey", keyCode));
        int index = key;
        display.keyPressed(keyCode);
        waitFor("key " + keyCode + " read", () -> ((int[]) get("GameCanvas", "keyStates"))[index] != 0);
        Thread.sleep(100);
        display.keyReleased(keyCode);
        waitFor("key " + keyCode + " released",
                () -> ((int[]) get("GameCanvas", "keyStates"))[index] == 0 || !getBool("PuzzleGame", "running"));
        Thread.sleep(100);
    }

    /**
     * Each key is read and released before the next key is pressed.
     */
    public void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) press(k);
    }

    public int frame() throws Exception {
        return getInt("GameCanvas", "frameCount");
    }

    /** Waits until the game loop has run the given number of frames. */
    public void frames(int n) throws Exception {
        // The count is relative to the current frame, so frames(0) returns at once.
        int end = frame() + n;
        waitFor(n + " frames", () -> frame() >= end);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Condition c) throws Exception {
        // The wait gives up after 20 s and polls every 10 ms. An exception thrown by the condition
        // ends the wait straight away.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** From the main menu: Play > Classic > Easy > Start, then past the intro panel. */
    public void startClassic() throws Exception {
        press(SELECT, SELECT, SELECT, SELECT);
        waitFor("intro panel", () -> getInt("PuzzleGame", "nextScene") == 3 && getInt("PuzzleGame", "state") == 1);
        press(SELECT);
        waitFor("play", () -> getInt("PuzzleGame", "state") == 0);
    }

    /** Freezes play, empties the board and sets cells by index/value pairs (index 0 is bottom left, +8 is one row up). */
    public void board(int... indexValue) throws Exception {
        set("PuzzleGame", "paused", true);
        // Waiting two frames lets a frame already under way finish before the board is changed
        // under it.
        frames(2);
        byte[] states = (byte[]) get("PuzzleGame", "cellStates");
        call("PuzzleGame", "resetBoard");
        // The cell states are cleared after resetBoard, so no cell is left mid-clear or mid-fall.
        for (int i = 0; i < states.length; i++) states[i] = 0;
        // Slot 9 of a cell holds its value. With an odd count, the last index has no value and
        // throws.
        for (int i = 0; i < indexValue.length; i += 2) cells()[indexValue[i]][9] = indexValue[i + 1];
    }

    public void resume() throws Exception {
        set("PuzzleGame", "paused", false);
    }

    /** Ends the game loop the way Quit does and waits until the host has destroyed the MIDlet. */
    @Override
    protected void after() {
        try {
            set("PuzzleGame", "running", false);
            set("PuzzleGame", "sceneRunning", false);
            // The thread gets up to 20 s to leave its loop.
            gameThread.join(20000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (gameThread.isAlive()) throw new AssertionError("the MIDlet did not end");
    }
}
