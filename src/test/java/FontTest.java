/*
 * Lays out text 96 at widths given in whole glyph cells and turns the laid-out height back into a
 * line count. This lets the tests check forced breaks, width wrapping and the scroll range when
 * only some lines fit.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text 96 is three forced lines of 7, 6 and 14 glyphs. */
public class FontTest {
    static BitmapFont font;
    static int glyph;

    @BeforeClass
    public static void setUp() throws Exception {
        font = GameDriver.toMainMenu().fontRenderer;
        font.loadGlyphs(96, 1);
        glyph = font.glyphWidth + font.spacing;
    }

    static int lines(int id, int glyphs, int maxHeight) {
        font.layout(id, glyphs * glyph, maxHeight);
        // With a line gap of -1, each line adds lineHeight - 1 pixels on top of one, so eight
        // lines measure 8 * (lineHeight - 1) + 1 and divide back to 8.
        return (font.getTextHeight() - 1) / (font.lineHeight - 1); // lineGap is -1
    }

    @Test
    public void forcedBreaksAndWidthWraps() {
        assertEquals(1, lines(16, 30, 200));
        assertEquals(3, lines(96, 30, 200));
        assertEquals("7 -> 4+3, 6 -> 4+2, 14 -> 4+4+4+2", 8, lines(96, 4, 200));
        assertEquals(3, lines(96, 14, 200));
    }

    @Test
    public void scrollsOnlyWhatDoesNotFit() {
        lines(96, 4, 1000);
        assertEquals(0, font.maxScroll);
        lines(96, 4, font.lineHeight);
        // With room for one line of the eight, maxScroll is 9, and setScroll clamps a request of
        // 20 down to it.
        assertEquals(8 - 1 + 2, font.maxScroll);
        font.setScroll(20);
        assertEquals(9, font.scroll);
    }
}
