import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator, headless, runs the game's jar as the emulator does, so
 * the game's classes come from its MIDlet class loader. Each boot starts a fresh MIDlet (fresh
 * statics); the memory record stores live as long as the test JVM.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common emulator;
    /** Every platformRequest the game made, and every message the emulator showed. */
    static final List<String> messages = new ArrayList<String>();

    final MIDlet midlet;
    final ClassLoader game;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader();
    }

    /** Starts the game with empty record stores. */
    static Phone boot() throws Exception {
        return boot(true);
    }

    /** Starts the game; with clearStores false the records of the last run are kept. */
    static synchronized Phone boot(boolean clearStores) throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(headless);
            emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory",
                    new File("target/podracer.jar").getAbsolutePath())),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Message.addListener((level, title, text, t) -> messages.add(text));
        } else {
            stopCurrent();
        }
        if (clearStores) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        emulator.initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the running game, if there is one, the way its own exit does. */
    private static void stopCurrent() throws Exception {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current == null || !current.getClass().getName().equals("Main")) {
            return;
        }
        Phone old = new Phone(current);
        old.set("GameView", "stateRequest", 6);
        old.set("GameView", "state", 6);
        old.waitFor("the old game to end", () -> MIDletBridge.getCurrentMIDlet() != current);
    }

    /** True while this boot's MIDlet is the one the phone runs. */
    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // ---- reflection on the game's classes ----

    Class<?> type(String name) throws Exception {
        return game.loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static Method method(Class<?> c, String name, int args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void put(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object call(String cls, String name, Object... args) throws Exception {
        try {
            return method(type(cls), name, args.length).invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    static Object callOn(Object target, String name, Object... args) throws Exception {
        try {
            return method(target.getClass(), name, args.length).invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    Object make(String cls, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> k : type(cls).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                try {
                    return k.newInstance(args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(cls + ".<init>");
    }

    /** The text of a FontLayout layout, with its line breaks. */
    static String text(int[] layout) {
        StringBuilder s = new StringBuilder();
        for (int i = 2; i < layout.length; i++) {
            int code = layout[i];
            if (code == 134414336) {
                break;
            } else if (code == 134283264) {
                s.append('\n');
            } else if ((code & 134217728) != 0) {
                s.append(' ');
            } else {
                s.append((char) ((code >> 8) & 0xffff));
            }
        }
        return s.toString();
    }

    // ---- driving the game as a player does ----

    /** Waits up to 60 s for the condition, checking every 10 ms. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the game loop run for the given time. */
    static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    private Object canvas() throws Exception {
        return get("Main", "canvas");
    }

    void keyDown(int key) throws Exception {
        callOn(canvas(), "keyPressed", key);
    }

    void keyUp(int key) throws Exception {
        callOn(canvas(), "keyReleased", key);
    }

    /** A short press: held for a few passes of the loop, then released. */
    void press(int key) throws Exception {
        keyDown(key);
        pass(150);
        keyUp(key);
        pass(50);
    }

    /** Runs the loop at 10 ms a pass instead of 50, so races and transitions go faster. */
    void fast() throws Exception {
        set("GameView", "frameMillis", Long.valueOf(10));
    }

    /** Waits for menu m to be fully open and taking keys. */
    void menu(int m) throws Exception {
        waitFor("menu " + m, () -> i("GameView", "state") == 1 && i("GameView", "stateRequest") == 1
                && i("MainMenu", "currentMenu") == m && i("MainMenu", "transitionPhase") == 384);
    }

    /** Presses the key and waits for menu m to open. */
    void go(int key, int m) throws Exception {
        press(key);
        menu(m);
    }

    /** Boots, answers the music question with no, and waits for the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone p = boot();
        p.fast();
        p.menu(13);
        p.press(DOWN);
        p.go(SELECT, 1);
        return p;
    }

    /** From the main menu to a single race on track 0, past the countdown. */
    void startSingleRace() throws Exception {
        go(SELECT, 12);
        go(SELECT, 8);
        press(SELECT);
        inRace();
    }

    /** Waits until a race runs and its countdown is over. */
    void inRace() throws Exception {
        waitFor("a running race", () -> i("GameView", "state") == 2 && i("GameView", "stateRequest") == 2
                && !b("Stage", "intro") && i("Stage", "state") == 1);
    }

    /** Brings the player to the line that ends the last lap. */
    void lastLapAlmostDone() throws Exception {
        set("PodPlayer", "lapCount", Integer.valueOf(((Number) get("Stage", "stageObjective")).intValue()));
        set("PodPlayer", "scanPos", Integer.valueOf(i("Stage", "trackLength") - 2000));
    }

    /** Idles the loop in the loading state, which updates nothing, so a test can call the game alone. */
    void freeze() throws Exception {
        set("GameView", "stateRequest", 3);
        set("GameView", "state", 3);
        pass(100);
    }

    int[] ints(String cls, String name) throws Exception {
        return (int[]) get(cls, name);
    }
}
