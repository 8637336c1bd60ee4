import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game canvas in its host and keeps the running MIDlet for GameCanvas, which asks
 * for it to vibrate and to quit.
 */
public abstract class BaseMidlet extends MIDlet {
    private static BaseMidlet midlet;
    private static GameCanvas canvas;

    public BaseMidlet() {
        midlet = this;
    }

    public static BaseMidlet getMidlet() {
        return midlet;
    }

    public static void setCanvas(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    /**
     * The first start creates the canvas and its game thread; a start after pauseApp shows the
     * same canvas again and lets it go on.
     */
    public void startApp() {
        if (canvas == null) {
            GameCanvas gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startGame();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resumeGame();
        }
    }

    public void pauseApp() {
        // A second pause would store the paused state 15 as the one to resume.
        if (canvas != null && canvas.gameState != 15) {
            canvas.pauseGame();
        }
    }

    public abstract void destroyApp(boolean unconditional);
}
