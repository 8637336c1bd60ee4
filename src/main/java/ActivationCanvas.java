/*
 * Shows a black screen with a wrapped activation prompt and offers send and quit commands. Send
 * starts a thread that texts activationCode plus product to number, count times. On success it
 * marks the trial activated through UsageCounter and sets state 1. Quit or any send error sets
 * state 2. On every path state is set before TrialMidlet.finishActivation is called.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The trial's activation screen: sends the billing SMS, or quits. Only a paid send goes on.
public class ActivationCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Text of every message, with product appended.
     */
    public String activationCode;
    public int state; // 0 asking, 1 paid, 2 refused or failed

    private final TrialMidlet midlet;
    private final int count;
    private final String number;
    private final String product;
    private final Command send = new Command("发送", Command.OK, 1);
    private final Command quit = new Command("退出", Command.EXIT, 1);
    /**
     * Only the value 6 is tested, and it picks the time-up wording in paint.
     */
    private byte mode;
    /**
     * True from the send command until run ends. It swaps the prompt for the wait text and makes
     * commandAction ignore keys.
     */
    private boolean sending;

    // confirm: callers always pass true, and this screen always asks first
    public ActivationCanvas(TrialMidlet midlet, int count, String number, String code,
                            String product, boolean confirm) {
        this.midlet = midlet;
        this.count = count;
        this.number = number;
        this.product = product;
        activationCode = code;
        addCommand(send);
        addCommand(quit);
        setCommandListener(this);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void show() {
        // Resetting to 0 lets commandAction accept commands again.
        state = 0;
        repaint();
    }

    public void finish() {
        removeCommand(send);
        removeCommand(quit);
        setCommandListener(null);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, getHeight());
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        String text;
        if (sending) {
            text = "正在发送短信，请稍候……";
        } else {
            text = (mode == 6 ? "试玩时间已到。" : "需要激活才能继续游戏。")
                + "激活完整版需发送" + count + "条短信至" + number
                + "。按“发送”激活，按“退出”离开游戏。";
        }
        // wrap by character width: Chinese has no spaces to break at
        int y = 10;
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            // The width is measured with the next character included. With w 240, a line stops
            // before the character that would push it past 220 pixels. i == length draws whatever
            // remains.
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > w - 20) {
                g.drawSubstring(text, start, i - start, 10, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;
                start = i;
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Once sending or decided, further presses do nothing, so a second send cannot start.
        if (sending || state != 0) {
            return;
        }
        if (c == send) {
            sending = true;
            repaint();
            new Thread(this).start();
        } else {
            state = 2;
            midlet.finishActivation();
        }
    }

    // sends the activation SMS off the event thread; any failure means unpaid
    public void run() {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            try {
                // A failure part way jumps to the catch, so state becomes 2 even if some messages
                // went out.
                for (int i = 0; i < count; i++) {
                    TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setPayloadText(activationCode + product);
                    conn.send(msg);
                }
            } finally {
                // Closes the connection even when a send throws.
                conn.close();
            }
            // The constructor loads or creates the record. Saving -1 through countUse marks the
            // game activated. countUse swallows storage errors, so state still becomes 1 if the
            // record is not written.
            UsageCounter counter = new UsageCounter();
            counter.remainingUses = -1;
            counter.countUse();
            state = 1;
        } catch (Exception e) {
            state = 2;
        }
        // Cleared before finishActivation so paint no longer shows the wait text.
        sending = false;
        midlet.finishActivation();
    }
}
