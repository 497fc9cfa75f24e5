/*
 * Draws and measures byte strings with a bitmap font Sprite, one glyph per character. charIndex
 * maps each byte to a glyph index, measure and drawChar read glyph widths, and drawString,
 * drawCentered and drawWrapped lay out strings that end at a 0 byte, treating '|' as invisible.
 * The last call leaves its results in textWidth, maxWidth and lineCount for callers to read. init
 * must run before any other method, since every path uses the font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public int textWidth;
    public int maxWidth;
    public int lineCount;

    /**
     * Static and shared by all renderers: drawWrapped draws a line only when textY >= clipMinY and
     * textY + lineHeight < clipMaxY.
     */
    public static int clipMinY;
    public static int clipMaxY;

    private Sprite font;
    private int charWidth;
    public int lineHeight;
    private int transform;
    private boolean proportional;

    /**
     * Bytes from 96 up are looked up here, and the position k in this table gives glyph index 64 +
     * k.
     */
    public static final int[] SPECIAL_CHARS = {
            192, 193, 194, 196,
            200, 201,
            204, 205,
            209,
            211, 214,
            217, 218, 219, 220,
            161, 176, 186, 191
    };

    public int charSpacing = 0;

    public final void init(Sprite font, int charWidth, int lineHeight, int transform) {
        this.font = font;
        // Always true after init, so drawChar takes its proportional branch and zero-width glyphs
        // count as half charWidth.
        this.proportional = true;

        // Only the low four bits are kept, giving 0..15; drawString switches on this value.
        this.transform = transform & 0xF;

        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.textWidth = 0;
    }

    /**
     * Bytes below 32 and '|' map to glyph 0, the same as a space; 32..95 map to c - 32; higher
     * bytes map to 64 + their position in SPECIAL_CHARS, or to 64 + 19 = 83 when not listed. For
     * example 'A' (65) gives 33 and 193 gives 65.
     */
    private static int charIndex(byte ch) {
        int c = ch & 0xFF;
        int index = 0;

        if (c >= 32 && c != 124) // skip non-printable and |
        {
            if (c < 96) {
                index = c - 32; // standard ASCII printable range
            } else {
                // check against special international chars
                int k = 0;
                for (k = 0; k < SPECIAL_CHARS.length && c != SPECIAL_CHARS[k]; k++)
                    ;
                index = k >= 0 ? 64 + k : 64;
            }
        }
        return index;
    }

    public final int measure(byte[] text) {
        int width = 0;

        int i = 0;
        // The text must contain a 0 byte terminator, since the scan reads until it.
        while (text[i] != 0) {
            // '|' is not drawn by drawString, so it takes no width
            if (text[i] == 124) {
                i++;
                continue;
            }
            int index = charIndex(text[i]);
            // Each glyph's width is read from the font at index * 6 + 3; a width of 0 counts as
            // half charWidth, and charSpacing is added after every counted character.
            int cw = this.font.getGlyphWidth(index * 6 + 3);
            width += (cw == 0 && this.proportional) ? (this.charWidth / 2) : cw;
            width += this.charSpacing;
            i++;
        }
        return width;
    }

    /**
     * Returns the raw font width, without the zero-width substitute or the charSpacing that
     * measure and drawChar add.
     */
    public final int measureChar(byte ch) {
        int index = charIndex(ch);
        return this.font.getGlyphWidth(index * 6 + 3);
    }

    public final int drawChar(Graphics g, int x, int y, byte ch) {
        int index = charIndex(ch);
        this.font.drawGlyph(g, x, y, index, this.transform);

        if (this.proportional) {
            int w = this.font.getGlyphWidth(index * 6 + 3);
            if (w == 0) {
                w = this.charWidth / 2;
            }
            return w + this.charSpacing;
        }

        return this.charWidth;
    }

    /**
     * transform 5 draws vertically and returns x - lineHeight. Transforms 3 and 6 draw nothing and
     * return 0. All other transforms return y + lineHeight.
     */
    public final int drawString(Graphics g, int x, int y, byte[] text) {
        int i = 0;
        // textWidth is rebuilt from each advance; the vertical case leaves it at 0.
        this.textWidth = 0;

        switch (this.transform) {
            default: {
                while (text[i] != 0) {
                    int advance;
                    // '|' is not drawn
                    if (text[i] == 124) {
                        advance = 0;
                    } else {
                        // draw characters
                        advance = drawChar(g, x + this.textWidth, y, text[i]);
                    }
                    this.textWidth += advance;
                    i++;
                }

                y += this.lineHeight;
                break;
            }
            case 5: {
                // vertical text: each character advances y
                while (text[i] != 0) {
                    // '|' is not drawn
                    if (text[i] == 124) {
                        // do nothing
                    } else {
                        // draw characters
                        y += drawChar(g, x, y, text[i]);
                    }
                    i++;
                }
                return x - this.lineHeight;
            }

            case 3:
            case 6:
                return 0;
        }

        return y;
    }

    public final int drawCentered(Graphics g, int x, int y, byte[] text) {
        this.textWidth = measure(text);
        // Shift has lower precedence than minus, so start is (x - textWidth) / 2, centring the
        // text in a span from 0 to x; with x 176 and width 40, start is 68.
        int start = x - this.textWidth >> 1;

        drawString(g, start, y, text);
        return y + this.lineHeight;
    }

    /**
     * Splits text into lines of at most maxWidth / charWidth bytes, breaking at the last space in
     * each window, and draws each line that passes the clip test, lineHeight + 1 below the one
     * before. lineCount counts every line, drawn or not, and maxWidth keeps the widest drawn line.
     * temp receives each line plus its 0 terminator, so it needs charsPerLine + 1 bytes.
     */
    public final int drawWrapped(Graphics g, int x, int y, byte[] text, byte[] temp, int maxWidth, boolean leftAligned) {
        int textY = y;

        this.lineCount = 0;
        this.maxWidth = 0;

        int charsPerLine = maxWidth / this.charWidth;

        int len = 0;
        int i = 0;
        while (text[i++] != 0) {
            len++;
        }

        // Short text takes a single line at y; if it fails the clip test nothing is drawn and
        // lineCount stays 0.
        if (len <= charsPerLine) {
            if (textY >= clipMinY && (textY + this.lineHeight) < clipMaxY) {
                if (leftAligned) {
                    drawString(g, x, y, text);
                } else {
                    drawCentered(g, x, y, text);
                }
                this.textWidth = measure(text);
                this.maxWidth = this.textWidth;
                this.lineCount = 1;
            }
        } else {
            int srcPos = 0;

            while (srcPos < len) {
                int breakPos = srcPos + charsPerLine;

                // Positions past the end count as spaces, so the last window breaks at its own
                // end. With 10 bytes per line, "HELLO WORLD AGAIN" breaks at 5 and 11 and ends at
                // 21, giving HELLO, WORLD and AGAIN.
                for (int j = srcPos; j < srcPos + charsPerLine; j++) {
                    byte c = (j >= len) ? 32 : text[j];

                    if (c == 32) // try to find space for word wrap
                    {
                        breakPos = j;
                    }
                }

                int destPos = 0;

                for (int j = srcPos; j < breakPos; j++) {
                    if (j < len) {
                        temp[destPos++] = text[j];
                    }
                }
                temp[destPos] = 0;

                srcPos = breakPos;

                // The space that ended the line is skipped so the next line does not start with
                // it.
                if (srcPos < len && text[srcPos] == 32) {
                    srcPos++;
                }

                textY = y + (this.lineHeight + 1) * this.lineCount;
                if (textY >= clipMinY && (textY + this.lineHeight) < clipMaxY) {
                    if (leftAligned) {
                        drawString(g, x, textY, temp);
                    } else {
                        drawCentered(g, x, textY, temp);
                    }
                    this.textWidth = measure(temp);
                    if (this.textWidth > this.maxWidth) {
                        this.maxWidth = this.textWidth;
                    }
                }
                this.lineCount++;
            }
        }

        // Returns the y just below the last line, whether or not that line was drawn.
        return textY + this.lineHeight;
    }
}
