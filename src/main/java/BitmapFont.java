import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

   public int lineHeight;
   public int spacing = 0;
   public int width;
   private int visibleLines;
   private int lineGap = -1;
   public int maxScroll;
   public int scroll = 0;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int fontHeight = font.getHeight();
   private String resourcePath;
   private int glyphCount;
   public int glyphWidth;
   private int lineCount;
   private int entryCount;
   private short[][] glyphs;
   private short[][] glyphOffsets;
   private short[][] lineData;
   private int currentIndex;
   private int columns;
   private Image sheet;
   public String[] lines;
   public static int cjkWidth = font.stringWidth("\u4e00");


   public BitmapFont(String path, Image image, int columns) throws Exception {
      resourcePath = path;
      this.sheet = image;
      this.columns = columns;
      this.glyphWidth = this.sheet.getWidth() / this.columns;
      InputStream input = this.getClass().getResourceAsStream(resourcePath);
      DataInputStream data = new DataInputStream(input);
      this.glyphCount = data.readShort();
      this.entryCount = data.readShort();
      this.glyphs = new short[this.entryCount][];
      this.glyphOffsets = new short[this.entryCount][2];

      for(int entry = 0; entry < this.entryCount; ++entry) {
         this.glyphOffsets[entry][0] = data.readShort();
         this.glyphOffsets[entry][1] = data.readShort();
         this.glyphs[entry] = null;
      }

      if (this.glyphCount % this.columns == 0) {
         this.lineHeight = this.sheet.getHeight() / (this.glyphCount / this.columns);
      } else {
         this.lineHeight = this.sheet.getHeight() / (this.glyphCount / this.columns + 1);
      }

      input.close();
   }

   public final void drawNumber(Graphics g, int value, int x, int y, int anchor) {
      String text = "" + value;
      if (anchor == Graphics.RIGHT) {
         x -= text.length() * (this.glyphWidth + this.spacing) - this.spacing;
      } else if (anchor == Graphics.HCENTER) {
         x -= (text.length() * (this.glyphWidth + this.spacing) - this.spacing) / 2;
      }

      int index = 0;
      int length = text.length();
      // The minus sign is the glyph after the ten digits.
      if (text.charAt(0) == '-') {
         ++index;
         g.setClip(x, y, this.glyphWidth, this.lineHeight);
         g.drawImage(this.sheet, x - 10 * this.glyphWidth, y, Graphics.TOP | Graphics.LEFT);
         x += this.glyphWidth + this.spacing;
      }

      while(index < length) {
         g.setClip(x, y, this.glyphWidth, this.lineHeight);
         g.drawImage(this.sheet, x - (text.charAt(index) - 48) * this.glyphWidth, y, Graphics.TOP | Graphics.LEFT);
         x += this.glyphWidth + this.spacing;
         ++index;
      }

   }

   public final void drawText(Graphics g, int x, int y, int anchor) {
      this.drawLines(g, x, y, this.scroll, anchor);
   }

   public final void drawLabel(Graphics g, int index, int x, int y, int anchor) {
      if (this.glyphs[index] != null) {
         g.setColor(0);
         g.setFont(font);
         g.drawString(Labels.texts[index], x + 6, y - 4, anchor + Graphics.TOP);
         g.setColor(16776960);
      }
   }

   public final void drawLines(Graphics g, int x, int y, int scroll, int anchor) {
      if (this.glyphs[this.currentIndex] != null) {
         g.setColor(0);
         g.setFont(font);

         for(int line = 0; line < this.lines.length; ++line) {
            g.drawString(this.lines[line], x, y + fontHeight * line - scroll * 10, anchor + Graphics.TOP);
         }

      }
   }

   public final void loadGlyphs(int first, int count) throws Exception {
      InputStream input = this.getClass().getResourceAsStream(resourcePath);
      DataInputStream data = new DataInputStream(input);
      input.skip(this.glyphOffsets[first][0]);

      int end = first + count;
      for (int entry = first; entry < end; entry++) {
         this.glyphs[entry] = new short[this.glyphOffsets[entry][1]];
         short length = this.glyphOffsets[entry][1];

         for(int glyph = 0; glyph < length; ++glyph) {
            this.glyphs[entry][glyph] = data.readShort();
         }
      }

      input.close();
   }

   public final void unloadGlyphs(int first, int count) throws Exception {
      int end = first + count;
      for (int entry = first; entry < end; entry++) {
         this.glyphs[entry] = null;
      }

      Runtime.getRuntime().gc();
   }

   public final int getTextHeight() {
      return this.lineCount * (this.lineHeight + this.lineGap) - this.lineGap;
   }

   public final void scrollDown(int amount) {
      this.scroll += amount;
      if (this.scroll > this.maxScroll) {
         this.scroll = this.maxScroll;
      }

   }

   public final void scrollUp(int amount) {
      this.scroll -= amount;
      if (this.scroll < 0) {
         this.scroll = 0;
      }

   }

   public final void layout(int index, int width, int maxHeight) {
      this.currentIndex = index;
      this.width = width;
      short[] text = this.glyphs[this.currentIndex];
      this.lineCount = 1;
      int lineX = 0;
      short total = this.glyphOffsets[this.currentIndex][1];
      boolean atLineStart = true;
      int pos = 0;
      int lineStart = 0;
      StringBuffer lineLengths = new StringBuffer(10);
      StringBuffer lineStarts = new StringBuffer(10);
      lineLengths.append('\u0000');
      lineStarts.append('\u0000');
      if (this.lines != null) {
         this.lines = null;
      }

      this.lines = wrapText(Labels.texts[this.currentIndex], font, this.width - 10, "");

      short glyph;
      while(pos < total) {
         // 32762 is a forced line break
         if (text[pos] == 32762) {
            lineLengths.setCharAt(lineLengths.length() - 1, (char)(pos - lineStart));
            ++pos;
            ++this.lineCount;
            lineX = 0;
            atLineStart = true;
            lineLengths.append('\u0000');
            lineStarts.append((char)pos);
            lineStart = pos;
            continue;
         }

         // 32763 stands alone as a break point; anything else runs up to the next marker
         int wordEnd = pos;
         if (text[pos] == 32763) {
            wordEnd = pos + 1;
         } else {
            while(wordEnd < total && (glyph = text[wordEnd]) != 32762 && glyph != 32763) {
               ++wordEnd;
            }
         }

         int wordLength = wordEnd - pos;
         if (lineX + wordLength * (this.glyphWidth + this.spacing) - this.spacing > this.width) {
            if (atLineStart) {
               pos += (this.width - lineX + this.spacing) / (this.glyphWidth + this.spacing);
               ++this.lineCount;
               lineX = 0;
               atLineStart = true;
               lineLengths.setCharAt(lineLengths.length() - 1, (char)(pos - lineStart));
               lineLengths.append('\u0000');
               lineStarts.append((char)pos);
            } else {
               if (text[pos] == 32763) {
                  ++pos;
               }

               ++this.lineCount;
               lineX = 0;
               atLineStart = true;
               lineLengths.setCharAt(lineLengths.length() - 1, (char)(pos - lineStart));
               lineLengths.append('\u0000');
               lineStarts.append((char)pos);
            }

            lineStart = pos;
         } else {
            pos += wordLength;
            atLineStart = false;
            lineX += wordLength * (this.glyphWidth + this.spacing);
         }
      }

      lineLengths.setCharAt(lineLengths.length() - 1, (char)(total - lineStart));
      this.lineData = null;
      this.lineData = new short[lineLengths.length()][2];

      int count = lineLengths.length();
      for(int line = 0; line < count; ++line) {
         this.lineData[line][0] = (short)lineStarts.charAt(line);
         this.lineData[line][1] = (short)lineLengths.charAt(line);
      }

      this.visibleLines = 1;
      int height = this.lineHeight;

      for(int line = 1; line < this.lineCount && (height += this.lineGap + this.lineHeight) <= maxHeight; line++) {
         ++this.visibleLines;
      }

      if (this.lineCount <= this.visibleLines) {
         this.maxScroll = 0;
      } else {
         this.maxScroll = this.lineCount - this.visibleLines + 2;
      }

   }

   public final void setScroll(int scroll) {
      this.scroll = scroll;
      if (this.scroll > this.maxScroll) {
         this.scroll = this.maxScroll;
      } else if (this.scroll < 0) {
         this.scroll = 0;
      }

   }

   public final int getLineWidth(int index) {
      return this.glyphOffsets[index][1] * (this.glyphWidth + this.spacing) - this.spacing;
   }

   private static String[] wrapText(String source, Font font, int width, String separators) {
      String[] result = new String[40];
      int maxWidth = width - 8;
      StringBuffer buffer = new StringBuffer();
      String rest = source;
      int lastCut = 1;
      int count = 0;

      try {
         while(!rest.equals("")) {
            int breakAt;
            if ((breakAt = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, breakAt - 1)) >= maxWidth) {
               breakAt = -1;
            }

            if (breakAt == -1) {
               if (lastCut > rest.length()) {
                  breakAt = rest.length();
               } else {
                  breakAt = lastCut;
                  int step = 1;
                  if (font.stringWidth(rest.substring(0, breakAt)) > maxWidth) {
                     step = -1;
                  }

                  // Walk from the previous cut to the longest prefix that still fits.
                  if (breakAt < rest.length()) {
                     while(font.stringWidth(rest.substring(0, breakAt)) > maxWidth || font.stringWidth(rest.substring(0, breakAt + 1)) <= maxWidth) {
                        breakAt += step;
                        if (breakAt == rest.length()) {
                           break;
                        }
                     }
                  }
               }

               if (!separators.equals("") && breakAt < rest.length()) {
                  int fitted = breakAt;
                  // Back up to the last separator, keeping the fitted cut if there is none.
                  while(separators.indexOf(rest.substring(breakAt - 1, breakAt)) == -1) {
                     --breakAt;
                     if (breakAt == 0) {
                        breakAt = fitted;
                        break;
                     }
                  }
               }
            }

            lastCut = breakAt;
            buffer.append(rest.substring(0, breakAt));
            if (breakAt == rest.length()) {
               rest = "";
            } else {
               rest = rest.substring(breakAt);
               if (rest.substring(0, 1).equals("\n")) {
                  buffer.append("");
                  rest = rest.substring(1);
               }
            }

            // Long texts get more than forty lines.
            if (count == result.length) {
               String[] grown = new String[count + 40];
               System.arraycopy(result, 0, grown, 0, count);
               result = grown;
            }
            result[count] = new String(buffer);
            buffer.delete(0, breakAt);
            count++;
         }

         if (count < result.length) {
            for(int line = count; line < result.length; ++line) {
               result[line] = "";
            }

            return result;
         }

         return result;
      } catch (Exception e) {
         System.out.println("getSubsection:" + e);
      }

      return result;
   }

}
