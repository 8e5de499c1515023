import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts QcsMIDlet in MicroEmulator's headless phone (record store in memory) and presses its keys
 * the way the phone's event thread does. One MIDlet runs per JVM; each test class has its own JVM.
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
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) get(game, "keyDelay")).intValue() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        game.keyPressed(key);
        do {
            Thread.sleep(5);
        } while (((Boolean) get(game, "keyPending")).booleanValue() && System.currentTimeMillis() < end);
        game.keyReleased(key);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitScreen(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.screen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.screen + ", waited for " + screen);
            }
            Thread.sleep(5);
        }
    }

    /** From the main menu, 开始 and left soft: a new game in play. */
    static void newGame() throws Exception {
        menuPick(0);
        press(LEFT_SOFT);
        waitScreen(300);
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

    static Object call(Object target, String name, int arg) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        return method.invoke(target, new Object[] {Integer.valueOf(arg)});
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
