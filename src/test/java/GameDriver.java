import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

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

    /** New campaign through the menus to the board of the given level, its first hints skipped. */
    public static GameCanvas battle(int level) throws Exception {
        GameCanvas c = toMainMenu();
        choose(c, c.mainMenu, 27);
        waitState(c, 24);
        choose(c, c.modeMenu, 42);
        waitUntil("difficulty", () -> c.gameState == 36 || c.gameState == 25);
        if (c.gameState == 25) {
            key(c, LEFT_SOFT);
            waitState(c, 36);
        }
        key(c, '5');
        waitState(c, 33);
        c.currentLevel = level; // the intro screen waits for a key: the level to load is set here
        c.introText = 112 + level;
        key(c, '5');
        waitState(c, 29);
        key(c, LEFT_SOFT);
        waitState(c, 5);
        return c;
    }

    /** Steps the menu's selection with 2/8 to the item with text id, then chooses it with 5. */
    public static void choose(GameCanvas c, Menu menu, int id) throws Exception {
        for (int i = 0; i < 12 && menu.firstItem + menu.selected != id; i++) {
            key(c, menu.firstItem + menu.selected < id ? '8' : '2');
        }
        if (menu.firstItem + menu.selected != id) {
            throw new AssertionError("menu item " + id + " not reachable");
        }
        key(c, '5');
    }

    /** Moves the cursor one cell with a direction key: held until the cursor starts, then let go. */
    public static void move(GameCanvas c, int code) throws Exception {
        int x = c.cursorPixelX, y = c.cursorPixelY;
        c.keyPressed(code);
        waitUntil("the cursor to start", () -> c.cursorPixelX != x || c.cursorPixelY != y);
        c.keyReleased(code);
        waitUntil("the cursor to stop on a cell", () -> c.scrollFlags == 0
                && c.cursorPixelX % c.tileWidth == 0 && c.cursorPixelY % c.tileHeight == 0);
        Thread.sleep(70);
    }

    /** Puts the battle cursor on a cell (setup, in state 5 while the side waits). */
    public static void cursor(GameCanvas c, int col, int row) {
        c.setViewport(c.colToPixel(col), c.rowToPixel(row));
        c.updateCursorTarget();
    }

    /** Ends the player's turn through the level menu and skips through the computer's turn. */
    public static void endTurn(GameCanvas c) throws Exception {
        key(c, LEFT_SOFT);
        waitState(c, 22);
        choose(c, c.levelMenu, 16);
        waitUntil("the computer's turn to end", () -> {
            if (c.currentPlayer == 1 && c.gameState == 5) {
                c.keyPressed(RIGHT_SOFT);
                sleep(70);
                c.keyReleased(RIGHT_SOFT);
                sleep(70);
            }
            return c.currentPlayer == 0 || c.gameState != 5;
        });
    }

    /** Stops the game thread's updates (state 15, as the host's pause does) for setup or checks. */
    public static void freeze(GameCanvas c) throws InterruptedException {
        BaseMidlet.getMidlet().pauseApp();
        Thread.sleep(100);
    }

    public static void thaw(GameCanvas c) {
        BaseMidlet.getMidlet().startApp();
    }

    /** Makes GameCanvas.randomInt return 0, for exact damage figures. */
    public static void noRandom() {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    /**
     * A key held until a frame of the game loop has taken it, then released the same way: the game
     * polls keys once a frame, so a fixed hold can be missed on a busy machine.
     */
    public static void key(GameCanvas canvas, int code) throws InterruptedException {
        canvas.keyPressed(code);
        seen(canvas);
        canvas.keyReleased(code);
        seen(canvas);
    }

    private static void seen(GameCanvas canvas) throws InterruptedException {
        Thread.sleep(70);
        // A stopped game loop never takes the key; give up after a second.
        for (int i = 0; i < 50 && canvas.prevKeyState != canvas.keyState; i++) {
            Thread.sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitState(GameCanvas canvas, int state) throws InterruptedException {
        waitUntil("state " + state + " (now " + canvas.gameState + ")", () -> canvas.gameState == state);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
