/*
 * Gates the base MIDlet's startup behind a usage-limited trial. The constructor reads a
 * UsageCounter: a positive count is decremented and passed to countUse, and a count of zero arms a
 * low-priority timer thread. The first startApp either shows an ActivationCanvas when the counter
 * reports needsCheck, or starts the base app and, if armed, the timer. After 60 seconds the timer
 * pauses the app and shows the canvas. finishActivation then resumes or exits based on the canvas
 * state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class TrialMidlet extends BaseMidlet implements Runnable {
    public ActivationCanvas trialTimeCanvas;
    public UsageCounter midletPTrial;
    public Displayable prev;
    public Thread midThread;
    public boolean midTEnabled;

    public static void logException(Exception e) {
        e.toString();
    }

    /**
     * Polls every 100 ms while this thread is still the one stored in midThread, so replacing
     * midThread ends the loop at its next check; returning after showing the canvas means it
     * appears only once per run.
     */
    public void run() {
        long xTime = System.currentTimeMillis();
        Thread csTrd = Thread.currentThread();
        while (csTrd == midThread) {
            long cTime ;
            // after one minute of running, pause and show the activation form
            if ((cTime = System.currentTimeMillis()) - xTime < 60000) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logException(e);
                }
            } else {
                pauseApp();
                trialTimeCanvas = new ActivationCanvas(this,
                    1,
                    "10002",
                    "22", "1030", true);
                trialTimeCanvas.activationCode = "22";
                trialTimeCanvas.setMode((byte) 6);
                showActivationForm();
                return;
            }
        }
    }

    public TrialMidlet() {
        midTEnabled = false;
        midThread = new Thread(this);
        midThread.setPriority(Thread.MIN_PRIORITY);
        midletPTrial = new UsageCounter();
        // A count of -1 leaves both the count and midTEnabled untouched, so no timer is armed.
        if (midletPTrial.remainingUses == -1) return;
        // Zero arms the timer without decrementing, so the count is never pushed below zero here.
        if (midletPTrial.remainingUses == 0) {
            midTEnabled = true;
            return;
        }
        // For example, 3 remaining becomes 2 before countUse is called.
        midletPTrial.remainingUses--;
        midletPTrial.countUse();
    }

    public final void showActivationForm() {
        if (trialTimeCanvas != null) {
            // prev records the current screen so finishActivation can restore it.
            prev = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(trialTimeCanvas);
            trialTimeCanvas.show();
        }
    }

    public final void finishActivation() {
        // States 3 and 1 restore prev and start the base app, state 2 exits, and any other state
        // leaves the canvas showing.
        if (trialTimeCanvas.state == 3 ||
            trialTimeCanvas.state == 1) {
            try {
                trialTimeCanvas.finish();
                Display.getDisplay(this).setCurrent(prev);
                super.startApp();
                // Clearing the canvas makes a later startApp resume the game instead of the
                // canvas.
                trialTimeCanvas = null;
                Runtime.getRuntime().gc();
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }
        } else if (trialTimeCanvas.state == 2) {
            trialTimeCanvas.finish();
            exitApp();
        }
    }

    public void pauseApp() {
        try {
            super.pauseApp ();
        } catch (Exception e) {
            logException(e);
        }
    }

    public void startApp() {
        try {
            // A later start, after pauseApp, resumes what was showing: the activation screen or
            // the game.
            if (midletPTrial == null) {
                if (trialTimeCanvas != null) {
                    Display.getDisplay(this).setCurrent(trialTimeCanvas);
                } else {
                    super.startApp();
                }
                return;
            }
            // This path shows the canvas in mode 13 and never starts the timer thread.
            if (midletPTrial.needsCheck) {
                // Nulling the counter on both branches sends every later startApp to the resume
                // path above.
                midletPTrial = null;
                trialTimeCanvas = new ActivationCanvas(this,
                    1,
                    "10002",
                    "22", "1030", true);
                trialTimeCanvas.activationCode = "22";
                trialTimeCanvas.setMode((byte) 13);
                showActivationForm();
                System.out.println("needCHeckUseTimes = true");
            } else {
                midletPTrial = null;
                super.startApp ();
                System.out.println("super.startApp()");

                if (midTEnabled) {
                    midThread.start();
                    System.out.println("midThread.start()");
                }

                trialTimeCanvas = null;
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Empty, so exitApp amounts to notifyDestroyed.
     */
    public void destroyApp (boolean c) {
    }

    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
}
