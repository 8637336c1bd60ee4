/*
 * Tests the use counter in the "trial" record store and the activation screen that follows it.
 * Multi-start tests spawn child JVMs through child, each running main with one step name against a
 * shared temporary user.home, so the file RMS persists between starts. main starts the MIDlet
 * headless, prints the uses left and the current screen, performs its step and exits, and the
 * parent asserts on the captured output. uses reads the first int of record 1.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts across restarts run in child JVMs with a file RMS under their own user.home; each child
 * runs one step of main below and reports on its output.
 */
public class TrialTest {
    @Test
    public void firstStartCountsOneOfFiveUses() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(4, uses());
    }

    @Test
    public void countDownThenOneMinuteThenUnpaidActivationQuits() throws Exception {
        File home = Files.createTempDirectory("trial").toFile();
        for (int left = 4; left >= 0; left--) {
            // Five starts count down from 4 uses left to 0, each still reaching GameCanvas.
            assertTrue(child(home, "start").contains("uses=" + left + " screen=GameCanvas"));
        }
        // With no uses left, the child waits up to 70 s for ActivationCanvas in state 15. An
        // unpaid send must end the MIDlet before main's own exit 3, so exit 0 is expected.
        String out = child(home, "minute");
        assertTrue(out, out.contains("uses=0 screen=GameCanvas"));
        assertTrue(out, out.contains("after the minute: ActivationCanvas state 15"));
        assertTrue(out, out.contains("resumed: ActivationCanvas state 15"));
        assertTrue(out, out.contains("exit 0"));
    }

    @Test
    public void tamperedRecordAsksAtOnceAndPaidActivationPlays() throws Exception {
        File home = Files.createTempDirectory("trial").toFile();
        // After tampering, the next start shows ActivationCanvas with no GameCanvas. A paid send
        // sets uses to -1 and reaches GameCanvas, and later starts keep -1.
        child(home, "tamper");
        String out = child(home, "unpaid");
        assertTrue(out, out.contains("screen=ActivationCanvas canvas=false"));
        assertTrue(out, out.contains("resumed: ActivationCanvas"));
        assertTrue(out, out.contains("exit 0"));
        out = child(home, "paid");
        assertTrue(out, out.contains("screen=ActivationCanvas"));
        assertTrue(out, out.contains("paid: uses=-1 screen=GameCanvas"));
        assertTrue(child(home, "start").contains("uses=-1 screen=GameCanvas"));
    }

    static int uses() throws Exception {
        RecordStore store = RecordStore.openRecordStore("trial", false);
        int n = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return n;
    }

    static String child(File home, String step) throws Exception {
        // Runs this class's main in a fresh java from the same java.home and class path, headless,
        // with user.home set to home so the file record store lands there.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "TrialTest", step)
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // Output is drained on its own thread so the child cannot stall on a full pipe during
        // waitFor. The child gets 100 s before it is killed, and the reader 5 s more.
        Thread reader = new Thread(() -> {
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = p.getInputStream().read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                out.append(bytes);
            } catch (Exception e) {
                out.append(e);
            }
        });
        reader.start();
        if (!p.waitFor(100, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        reader.join(5000);
        // Reports "none" if the child is still alive after destroyForcibly, otherwise its exit
        // code.
        return out + "\nexit " + (p.isAlive() ? "none" : p.exitValue());
    }

    static Displayable screen() {
        return Display.getDisplay(BaseMidlet.getMidlet()).getCurrent();
    }

    static void report(String what) throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        System.out.println(what + ": " + (screen() == null ? "none" : screen().getClass().getName())
                + (c == null ? "" : " state " + c.gameState));
    }

    /**
     * setPaid decides whether the sms Connection's send throws; the command held in the canvas's
     * "send" field is then fired as if chosen.
     */
    static void send(boolean paid) throws Exception {
        org.microemu.cldc.sms.Connection.setPaid(paid);
        ActivationCanvas a = (ActivationCanvas) screen();
        a.commandAction((Command) GameDriver.field(a, "send"), a);
    }

    public static void main(String[] args) throws Exception {
        Headless.main(new String[]{"--rms", "file", "--quit", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "TrialMidlet"});
        GameDriver.waitUntil("a screen", () -> BaseMidlet.getMidlet() != null && screen() != null);
        Thread.sleep(500);
        System.out.println("uses=" + uses() + " screen=" + screen().getClass().getName()
                + " canvas=" + (GameCanvas.getInstance() != null));
        if (args[0].equals("tamper")) { // 3 uses with a wrong check
            RecordStore store = RecordStore.openRecordStore("trial", false);
            store.setRecord(1, new byte[]{0, 0, 0, 3, 0, 0, 0, 3}, 0, 8);
            store.closeRecordStore();
        }
        if (args[0].equals("minute")) {
            long end = System.currentTimeMillis() + 70000;
            while (!(screen() instanceof ActivationCanvas) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            report("after the minute");
        }
        // pauseApp and startApp check that the activation screen survives a resume, which the
        // "resumed:" line reports.
        if (screen() instanceof ActivationCanvas) {
            BaseMidlet.getMidlet().pauseApp();
            BaseMidlet.getMidlet().startApp();
            report("resumed");
            send(args[0].equals("paid"));
            Thread.sleep(3000);
            System.out.println("paid: uses=" + uses() + " screen=" + screen().getClass().getName());
            System.exit(args[0].equals("paid") ? 0 : 3); // unpaid, the MIDlet should have quit
        }
        System.exit(0);
    }
}
