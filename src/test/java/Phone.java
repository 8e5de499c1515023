import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts QcsMIDlet in MicroEmulator's headless phone (record store in memory) and presses its keys
 * the way the phone's event thread does, while the game's own thread runs the frames. One MIDlet
 * runs per JVM, so each test class has a JVM of its own.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas game;

    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "QcsMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            game = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        waitScreen(60);
        return game;
    }

    /** Holds the key until the game loop has handled it once, then releases it. */
    static void press(int key) throws Exception {
        waitUntil("keyDelay", 0);
        game.keyPressed(key);
        waitUntil("keyPending", Boolean.FALSE);
        game.keyReleased(key);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitScreen(int screen) throws Exception {
        waitUntil("screen", Integer.valueOf(screen));
    }

    static void waitUntil(String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!get(game, field).equals(value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(game, field) + ", waited for " + value);
            }
            Thread.sleep(2);
        }
    }

    /** From the main menu, 开始 and left soft: a new game in play. */
    static void newGame() throws Exception {
        menuPick(0);
        press(LEFT_SOFT);
        waitScreen(300);
    }

    /** Left soft in play or right soft on the setup screen: back to the main menu. */
    static void backToMenu() throws Exception {
        if (game.screen != 60) {
            press(game.screen == 300 ? LEFT_SOFT : RIGHT_SOFT);
            waitScreen(60);
        }
    }

    static void menuPick(int index) throws Exception {
        while (((Integer) get(game, "menuIndex")).intValue() != index) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("QCS", true);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static int call(Object target, String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(target, values);
        return result instanceof Integer ? ((Integer) result).intValue() : 0;
    }

    private static Field field(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
