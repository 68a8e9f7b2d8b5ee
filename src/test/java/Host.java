import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main the way MicroEmulator's headless host does (240x320, RMS in memory) and
 * presses keys on its canvas with the emulator's key codes.
 */
abstract class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    Main midlet;
    GameCanvas canvas;

    void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    @After
    public void stop() {
        // Leaves the old MIDlet paused, so its loops only sleep while the next test runs.
        if (canvas != null) {
            canvas.pauseState = 2;
        }
    }

    /** Starts the MIDlet and waits for the title menu. */
    TitleScreen title() throws Exception {
        start();
        return (TitleScreen) screen(TitleScreen.class, 1);
    }

    /** New game from the title: the story, the stage briefing, then the battle. */
    GameScreen battle() throws Exception {
        title();
        press(FIRE);
        screen(StageScreen.class, 4);
        press(LEFT_SOFT);
        screen(StageScreen.class, 8);
        press(LEFT_SOFT);
        return (GameScreen) screen(GameScreen.class, 2);
    }

    /** Waits for the gate, drives under it on row 2 and fires until the battle ends. */
    void breakGate(GameScreen game) throws Exception {
        Vehicle car = (Vehicle) get(game, "vehicle");
        Enemy gate = (Enemy) get(game, "gate");
        long end = System.currentTimeMillis() + 90000;
        while (canvas.screenId == 2 && System.currentTimeMillis() < end) {
            if (car.currentRow != 2) {
                press(car.currentRow < 2 ? UP : DOWN);
            } else if (num(game, "gateDelay") > 0) {
                Thread.sleep(100);
            } else if (Math.abs(gate.x - car.x) > 12) {
                hold(gate.x > car.x ? RIGHT : LEFT, 10 * Math.abs(gate.x - car.x));
            } else {
                press(FIRE);
            }
        }
    }

    /** Moves down the title menu to the entry and selects it. */
    void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Waits until a screen of the class runs as the screen id, and returns it. */
    Screen screen(Class<?> type, int screenId) throws Exception {
        for (int i = 0; i < 400; i++) {
            Screen s = canvas.currentScreen;
            if (s != null && s.attached && type.isInstance(s) && canvas.screenId == screenId && canvas.phase == 0) {
                Thread.sleep(150);
                return s;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getName() + " at screen " + screenId + ", now " + canvas.currentScreen + " at " + canvas.screenId);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
