import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, once per test JVM (each test class gets its
 * own JVM), and works the game through key codes on the canvas as a player would.
 */
public final class GameDriver {
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;

    private GameDriver() {
    }

    public static GameCanvas start() throws Exception {
        if (GameCanvas.getInstance() == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "TrialMidlet"});
        }
        waitUntil("canvas", () -> GameCanvas.getInstance() != null);
        return GameCanvas.getInstance();
    }

    /** Starts the game and waits for the main menu (state 1). */
    public static GameCanvas toMainMenu() throws Exception {
        GameCanvas canvas = start();
        waitUntil("loading", () -> canvas.gameState == 3 || canvas.gameState == 1);
        if (canvas.gameState == 3) {
            key(canvas, '5');
        }
        waitState(canvas, 1);
        return canvas;
    }

    /** A key held for two frames, then released for two: the game polls keys once a frame. */
    public static void key(GameCanvas canvas, int code) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(140);
        canvas.keyReleased(code);
        Thread.sleep(140);
    }

    public static void waitState(GameCanvas canvas, int state) throws InterruptedException {
        waitUntil("state " + state + " (now " + canvas.gameState + ")", () -> canvas.gameState == state);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
