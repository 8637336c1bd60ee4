import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources into src/main/resources: text.res (from Labels.texts),
 * font_image.png, resources.pak, bg.png, numkey.png and 0.mid..7.mid. Run from the repository root:
 *
 *   javac -encoding UTF-8 -d target/classes src/main/java/Labels.java
 *   java -cp target/classes tools/MakeResources.java
 */
public class MakeResources {

    // The system font Font.getFont(0, 0, 8) on MicroEmulator's large device (SansSerif 10):
    // a CJK character is 10 px wide and a line 13 px high. BitmapFont.layout measures with these.
    static final int GLYPH_W = 10, LINE_H = 13, COLUMNS = 30;
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        writeText();
        writeFont();
        writePak();
        write("bg.png", png(flat(240, 320, 0xFF203A28)));
        write("numkey.png", png(flat(16, 16, 0xFF808080)));
        // Silent MIDI: format 0, one track holding a tempo and the end of track half a beat later.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 48, (byte) 0xFF, 0x2F, 0};
        for (int i = 0; i < 8; i++) {
            write(i + ".mid", midi);
        }
    }

    // glyphCount, entryCount, (offset, length) per entry, then one short per character.
    static void writeText() throws Exception {
        String[] texts = Labels.texts;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(COLUMNS);
        out.writeShort(texts.length);
        int offset = 4 + 4 * texts.length;
        for (String text : texts) {
            out.writeShort(offset);
            out.writeShort(text.length());
            offset += 2 * text.length();
        }
        if (offset > Short.MAX_VALUE) {
            throw new IllegalStateException("text.res offsets exceed a short: " + offset);
        }
        for (String text : texts) {
            for (char c : text.toCharArray()) {
                // Only digits and the minus sign have cells in font_image.png; cell 11 is blank.
                out.writeShort(c == '\n' ? 32762 : c >= '0' && c <= '9' ? c - '0' : c == '-' ? 10 : 11);
            }
        }
        write("text.res", bytes.toByteArray());
    }

    // One row of 30 cells: digits 0-9 and the minus sign, dark on transparent.
    static void writeFont() throws Exception {
        BufferedImage image = new BufferedImage(COLUMNS * GLYPH_W, LINE_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x202020));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        String cells = "0123456789-";
        for (int i = 0; i < cells.length(); i++) {
            g.drawString(cells.substring(i, i + 1), i * GLYPH_W + 1, LINE_H - 2);
        }
        write("font_image.png", png(image));
    }

    static void writePak() throws Exception {
        BufferedImage blank = flat(1, 1, 0);
        BufferedImage[] images = new BufferedImage[192];
        java.util.Arrays.fill(images, blank);
        images[0] = flat(120, 60, 0xFF2A4A80);                 // splash
        images[2] = flat(176, 208, 0x80000000);                // fog shade
        images[3] = flat(176, 208, 0xFF3A5048);                // menu back
        images[4] = arrow(true);
        images[5] = arrow(false);
        // frame: corners 10x9, edges 9 thick and 50 long, centre 22x22
        int edge = 0xFF7A4A20;
        images[6] = flat(50, 9, edge);
        images[7] = flat(22, 22, 0xFFE9D2A9);
        images[8] = flat(8, 50, edge);
        for (int i = 9; i <= 12; i++) {
            images[i] = flat(10, 9, edge);
        }
        images[13] = flat(50, 9, edge);
        images[14] = flat(48, 42, 0xFFC0C0C0);                 // gauge
        images[15] = shape(22, 22, 0xFFFF6000, true);          // impact on a unit being struck
        // terrain 22x22 and minimap 10x10, one colour per classifyTile class
        int[] classColour = {0xFF6DB33F, 0xFFC8B89A, 0xFF8A8A3A, 0xFF2E5A2E, 0xFFE0B030, 0xFFB03A2E, 0,
            0xFF808080, 0xFF3060C0, 0xFF604870};
        int[][] terrain = {{16, 18, 5}, {19, 21, 4}, {22, 34, 0}, {35, 38, 7}, {39, 49, 1}, {50, 62, 3},
            {63, 73, 2}, {74, 74, 9}, {75, 75, 8}};
        for (int[] range : terrain) {
            for (int i = range[0]; i <= range[1]; i++) {
                images[i] = flat(22, 22, classColour[range[2]]);
            }
        }
        int[][] minimap = {{77, 4}, {78, 2}, {79, 0}, {80, 7}, {85, 1}, {86, 3}, {87, 5}};
        for (int[] m : minimap) {
            images[m[0]] = flat(10, 10, classColour[m[1]]);
        }
        for (int i = 82; i <= 84; i++) {
            images[i] = shape(10, 10, 0xFFFF40FF, false);      // reinforcement on the minimap
        }
        // units: base + facing 0..7, +8 wreck, walk frames share the facing picture
        int[][] units = {{90, 0xFFC040C0, 1}, {111, 0xFF303870, 1}, {122, 0xFFFF9030, 1}, {131, 0xFFFFD0A0, 0},
            {140, 0xFFF0F0F0, 0}, {158, 0xFF6080C0, 1}, {169, 0xFF40C0E0, 1}};
        for (int[] u : units) {
            BufferedImage sprite = shape(22, 22, u[1], u[2] == 0);
            for (int i = 0; i <= 17; i++) {
                images[u[0] + i] = i == 8 ? shape(22, 22, 0xFF404040, u[2] == 0) : sprite;
            }
        }
        // specific images win over the unit ranges
        images[88] = flat(6, 6, 0xFFFFFF00);                   // selected unit marker
        images[89] = flat(6, 6, 0xFF00E000);                   // ready unit marker
        for (int i = 0; i < 3; i++) {
            images[99 + i] = outline(28, i, 0xFFFFFFFF);       // animated cursor
        }
        images[102] = outline(22, 0, 0xFFFF0000);              // attack cursor
        images[106] = flat(40, 48, 0xFF5070C0);                // hint portraits
        images[107] = flat(40, 48, 0xFFC05050);
        images[120] = shape(16, 16, 0xFF80FFFF, false);        // reinforcement markers
        images[121] = shape(16, 16, 0xFF80FFFF, false);
        images[167] = shape(16, 16, 0xFFFF8000, false);
        images[168] = shape(16, 16, 0xFFFF8000, false);
        images[157] = shape(10, 10, 0xFFD00000, true);         // item
        images[187] = flat(30, 30, 0x40000000);                // fog edge
        images[191] = flat(176, 208, 0xFF203060);              // ending

        byte[][] data = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            data[i] = png(images[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(images.length);
        long offset = 2 + 16 * images.length;
        for (byte[] d : data) {
            out.writeLong(offset);
            out.writeLong(d.length);
            offset += d.length;
        }
        for (byte[] d : data) {
            out.write(d);
        }
        write("resources.pak", bytes.toByteArray());
    }

    static BufferedImage flat(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    // A filled oval or square with a dark outline on transparent, so it stands out from terrain.
    static BufferedImage shape(int w, int h, int argb, boolean round) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int inset = w / 7;
        g.setColor(new Color(argb, true));
        if (round) {
            g.fillOval(inset, inset, w - 2 * inset - 1, h - 2 * inset - 1);
        } else {
            g.fillRect(inset, inset, w - 2 * inset - 1, h - 2 * inset - 1);
        }
        g.setColor(new Color(0x101010));
        if (round) {
            g.drawOval(inset, inset, w - 2 * inset - 1, h - 2 * inset - 1);
        } else {
            g.drawRect(inset, inset, w - 2 * inset - 1, h - 2 * inset - 1);
        }
        return image;
    }

    static BufferedImage outline(int size, int inset, int argb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        g.setStroke(new BasicStroke(2));
        g.drawRect(inset + 1, inset + 1, size - 2 * inset - 2, size - 2 * inset - 2);
        return image;
    }

    static BufferedImage arrow(boolean down) {
        BufferedImage image = new BufferedImage(9, 6, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFFFF00));
        int[] ys = down ? new int[] {0, 0, 5} : new int[] {5, 5, 0};
        g.fillPolygon(new int[] {0, 9, 4}, ys, 3);
        return image;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(OUT.toFile(), name))) {
            out.write(data);
        }
    }
}
