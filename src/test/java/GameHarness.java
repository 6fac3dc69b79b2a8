import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the real Game MIDlet in MicroEmulator headless, as org.microemu.app.Headless does,
 * on the Siemens device stand-in, and reaches the game's classes by reflection.
 */
public class GameHarness {

    final Common common;
    final Object game;
    final ClassLoader loader;

    /** Boots the game with a fresh record store, or with the store of an earlier boot (a restart). */
    GameHarness(RecordStoreManager store) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the game's class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        // With "--rms memory", every fresh boot starts with empty record stores. Passing an
        // earlier boot's store is the only way a test sees saved data.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--device",
                "org/microemu/device/default/siemens.xml", "--appclasspath", "target/classes", "Game")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // This sits between initParams and initMIDlet, so the MIDlet starts on the store that was
        // passed in.
        if (store != null) {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        Object midlet = null;
        // Polls at most 200 × 50 ms = 10 s. If the Game MIDlet never appears, game holds whatever
        // was current (possibly null), and later reflection calls fail.
        for (int i = 0; i < 200 && (midlet == null || !midlet.getClass().getName().equals("Game")); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        game = midlet;
        loader = game.getClass().getClassLoader();
    }

    /** Boots and answers the sound question with the right soft key (music on): the main menu shows. */
    static GameHarness toMenu() throws Exception {
        GameHarness h = new GameHarness(null);
        h.answerSound(-4);
        return h;
    }

    void answerSound(int key) throws Exception {
        // Both the question state and the engine reaching its last stage are awaited before the
        // key goes in.
        waitFor("the sound question", () -> num("gpId") == 1
                && ((Number) get(engine(), "mainState")).intValue() == num("lastStage"));
        press(key);
        waitFor("the main menu", () -> num("gpId") == 2);
    }

    /** Moves the menu cursor to the item that shows string id, then selects it with the centre key. */
    void choose(int id) throws Exception {
        // If id is absent, the cursor stays put and whatever item it is on gets selected. If id
        // appears twice, the last one wins.
        byte[] items = (byte[]) get(engine(), "menuArr");
        for (int i = 0; i < items.length; i++) {
            if (items[i] == id) {
                set(engine(), "menuCursor", Byte.valueOf((byte) i));
            }
        }
        press(-26);
    }

    Object engine() throws Exception {
        return get(get(game, "canvas"), "engine");
    }

    /** A key press and release on the game's canvas, as the phone delivers them. */
    void press(int code) throws Exception {
        Object canvas = get(game, "canvas");
        call(canvas, "keyPressed", code);
        // The pauses give the game's own thread time to see the press before the release, and to
        // act on it afterwards.
        Thread.sleep(120);
        call(canvas, "keyReleased", code);
        Thread.sleep(150);
    }

    /** Taps a direction key n times, one cell a tap, waiting each time until Pac-Man stands still. */
    void step(int code, int n) throws Exception {
        Object canvas = get(game, "canvas");
        for (int i = 0; i < n; i++) {
            call(canvas, "keyPressed", code);
            Thread.sleep(120);
            call(canvas, "keyReleased", code);
            // Each tap waits until Pac-Man is still again (state 0), so n taps move exactly n
            // cells.
            waitFor("the step", () -> ((Number) get(player(), "state")).intValue() == 0);
        }
    }

    /** Main menu item "New game": level 1 is in play. */
    void newGame() throws Exception {
        choose(1);
        waitFor("level 1", () -> num("gpId") == 0 && num("currentLevel") == 1);
    }

    /** Stops the level's ghosts, so that only a test moves them. */
    Object[] freezeGhosts() throws Exception {
        Object[] items = (Object[]) get(type("LevelMap"), "items");
        for (Object ghost : items) {
            set(ghost, "dirty", Boolean.FALSE);
        }
        return items;
    }

    /** Eats level 1's dots and power pill along the top row, then walks to the exit: its picture shows. */
    void completeLevel1() throws Exception {
        freezeGhosts();
        step(-62, 6);
        step(-60, 2);
        waitFor("the level's picture", () -> num("gpId") == 12);
    }

    /** Puts a ghost on Pac-Man and lets it run, so that the game sees them meet. */
    void ghostMeetsPlayer() throws Exception {
        // Only ghost 0 is used. It is placed on Pac-Man's position and set moving, so the game
        // detects the meeting.
        Object ghost = ((Object[]) get(type("LevelMap"), "items"))[0];
        set(ghost, "posX", get(player(), "posX"));
        set(ghost, "posY", get(player(), "posY"));
        set(ghost, "dirty", Boolean.TRUE);
    }

    Class type(String name) throws Exception {
        // Game classes must come from the MIDlet's loader. The same names loaded from the test
        // class path would be other classes with other static fields.
        return loader.loadClass(name);
    }

    /** A static field of PacmanCanvas as a number. */
    int num(String field) throws Exception {
        return ((Number) get(type("PacmanCanvas"), field)).intValue();
    }

    Object player() throws Exception {
        return get(type("PacmanCanvas"), "player");
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField only sees a class's own fields, so superclasses are searched to reach
        // inherited ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field of a class. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        return field(c, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        field(c, name).set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name, on an object or on a class for a static one. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Overloads are told apart only by argument count, and the first match found is
                // invoked. Boxed arguments are unboxed by invoke, so an int code passes as an
                // Integer.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Gives up after 300 × 50 ms = 15 s. An exception thrown by the condition ends the wait at
        // once.
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
