/*
 * Runs a table of menu pages: setup fills the screen geometry, sine table and texts and shows the
 * page of the first row, handleInput turns newly pressed key bits into selection moves, scrolling
 * or commands, and drawOverlay paints the current page with its title, optional text block and
 * soft-key labels. The current row and selection are static, so getOption, getPageId and the
 * subclass's paint and command hooks all read the same state. openDialog saves that state and
 * closeMenu restores it. setup must run before any input or drawing, and fonts must be filled
 * before drawing, since nothing here loads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu framework under GameScreen. A page is a row of menus: id, kind (5 = dialog), title text,
 * left label and command (0 = the selected item's), right label and command, paint id, item
 * count, layout, axis (2 = left/right), then text, command and value per item. A command >= 0
 * opens that page, a negative one goes to handleCommand.
 */
public abstract class GameCanvas {
    public static TextRenderer[] fonts;
    public static ByteBuffer[] texts;
    public static int textStyle;
    public static int width, height, centerX, messageY, offsetY, numberStyle;
    public static int frameCount;
    public static Image[] frameImages;
    public static int[] frameHeights;
    public static int[] colors;
    public static int[] sinTable;
    public static int[][] menus;
    public static int menuIndex, selection;
    public static byte[] wrapBuffer;

    private static int savedStyle;
    /**
     * prevKeys is shared by handleInput and both prompts for edge detection. choice starts at 1,
     * so the sound prompt first marks the second option.
     */
    private int prevKeys, savedIndex, savedSelection, hint, fadeFrames, choice = 1;

    public abstract void handleCommand(int command);

    public abstract void paintPage(Graphics g, int screenId);

    public abstract void drawSlotCell(Graphics g, int[] page);

    public abstract int originX();

    public abstract int originY();

    public void setup(Engine engine, int frames, int[][] params, int n) {
        menus = params;
        width = Engine.screenWidth;
        height = Engine.screenHeight;
        centerX = width / 2;
        messageY = height / 2;
        frameCount = frames;
        frameImages = new Image[frames];
        frameHeights = new int[frames];
        colors = new int[9];
        wrapBuffer = new byte[21];
        sinTable = new int[450];
        for (int i = 0; i < 450; i++) {
            // Sine in 8.8 fixed point for whole degrees 0 to 449, e.g. index 90 holds 256. The
            // extra 90 entries past 360 keep sinTable[d + 90], a cosine, in range for any d below
            // 360.
            sinTable[i] = (int)(Math.sin(Math.toRadians(i)) * 256.0);
        }
        texts = new ByteBuffer[346];
        Engine.sceneCache.loadTexts(texts, 0, texts.length);
        // The first row's own id is looked up, so this always finds row 0.
        showMenu(params[0][0]);
    }

    public void release() {
        fonts = null;
        texts = null;
        frameImages = null;
    }

    public static void beginDraw() {
        savedStyle = textStyle;
    }

    public static void endDraw() {
        textStyle = savedStyle;
    }

    public static void setTextStyle(int style) {
        textStyle = style;
    }

    public static int getOption(int k) {
        // Items start at column 11 with three columns each: k 0 text, 1 command, 2 value. Example:
        // selection 2, k 1 reads column 18.
        return menus[menuIndex][11 + 3 * selection + k];
    }

    public static int getPageId() {
        return menus[menuIndex][0];
    }

    public static int marginX() {
        return 8;
    }

    public static int softkeyHeight() {
        return 4;
    }

    public static int lineHeight(int font) {
        return fonts[font].lineHeight;
    }

    public static int drawNumber(Graphics g, int value, int x, int y, int style) {
        // Font strings end in a zero byte, hence the appended terminator.
        fonts[style].drawString(g, x, y, (value + "\0").getBytes());
        return fonts[style].textWidth;
    }

    /**
     * Shows m:ss.cc.
     */
    public static void drawTime(Graphics g, long ms, int x, int y, int style) {
        long cs = ms / 10;
        // Example: 83456 ms gives cs 8345, drawn as 1:23.45 (minutes cs/6000, ten-seconds cs/1000
        // % 6, then single digits).
        fonts[style].drawString(g, x, y, (cs / 6000 + ":" + cs / 1000 % 6 + cs / 100 % 10 + "." + cs / 10 % 10 + cs % 10 + "\0").getBytes());
    }

    public static void drawHighlight(Graphics g, ByteBuffer text, int y) {
        fonts[textStyle].drawCentered(g, width, y, text.chars);
    }

    public final void showMenu(int id) {
        // An id with no row runs past the end of menus and throws ArrayIndexOutOfBoundsException.
        for (menuIndex = 0; menus[menuIndex][0] != id; menuIndex++) {
        }
        selection = offsetY = 0;
    }

    /**
     * Opens page id as a dialog over the page shown; closeMenu returns to that page.
     */
    public final void openDialog(int id) {
        // Only the row and selection are saved; closeMenu leaves offsetY as the dialog left it.
        savedIndex = menuIndex;
        savedSelection = selection;
        showMenu(id);
    }

    public final void closeMenu() {
        menuIndex = savedIndex;
        selection = savedSelection;
    }

    public final int softkeyX() {
        return 2;
    }

    public final int softkeyY() {
        return height - fonts[0].lineHeight - 2;
    }

    public final void drawTextBlock(Graphics g, byte[] text, int y, int mode) {
        fonts[0].drawWrapped(g, width, y, text, wrapBuffer, 200, mode != 0);
    }

    private int pressed(int keys) {
        // Bits set now but not on the previous call, e.g. previous 0x1 and now 0x11 gives 0x10.
        int p = keys & ~prevKeys;
        prevKeys = keys;
        return p;
    }

    private static String text(int id) {
        // Drops the trailing zero byte.
        return new String(texts[id].chars, 0, texts[id].chars.length - 1);
    }

    /**
     * Keys act on the frame they go down. Up/down (left/right on axis 2) move the selection, or
     * scroll a page with at most one item; fire or the left soft key runs the left command, the
     * right soft key the right one.
     */
    public final void handleInput(int keys) {
        int[] page = menus[menuIndex];
        int p = pressed(keys);
        int step = fonts[0].lineHeight + 1;
        // Axis 2 uses left/right bits 0x4 and 0x8, other pages up/down bits 0x1 and 0x2.
        if ((p & (page[10] == 2 ? 0x4 : 0x1)) != 0) {
            if (page[8] > 1) {
                if (selection > 0) {
                    selection--;
                }
            } else if (offsetY < 0) {
                // offsetY stays at or below 0: scrolling up stops at the top.
                offsetY += step;
            }
        }
        if ((p & (page[10] == 2 ? 0x8 : 0x2)) != 0) {
            if (page[8] > 1) {
                if (selection < page[8] - 1) {
                    selection++;
                }
            } else if (TextRenderer.clipMinY + offsetY + fonts[0].lineCount * step > TextRenderer.clipMaxY) {
                offsetY -= step;
            }
        }
        int command;
        // 0x110 is fire or the left soft key, and a zero label means the page has no left command.
        // A zero command takes the selected item's command from column 12 + 3 × selection.
        if ((p & 0x110) != 0 && page[3] != 0) {
            command = page[4] != 0 ? page[4] : page[12 + 3 * selection];
        } else if ((p & 0x200) != 0 && page[5] != 0) {
            command = page[6];
        } else {
            return;
        }
        if (command >= 0) {
            showMenu(command);
        } else {
            handleCommand(command);
        }
    }

    public final void drawOverlay(Graphics g) {
        int[] page = menus[menuIndex];
        g.setColor(0);
        if (page[1] == 5) {
            // A dialog blanks only the top: the first frame's height plus one line per item plus 4
            // pixels, leaving the page beneath visible.
            g.fillRect(0, 0, width, frameHeights[0] + page[8] * lineHeight(0) + 4);
        } else {
            g.fillRect(0, 0, width, height);
            // Frames stack downwards, each at the sum of earlier heights; a missing image leaves a
            // black gap.
            for (int i = 0, y = 0; i < frameCount; y += frameHeights[i++]) {
                if (frameImages[i] != null) {
                    g.drawImage(frameImages[i], 0, y, 0);
                }
            }
        }
        if (page[2] != 0) {
            fonts[1].drawString(g, marginX(), softkeyHeight(), texts[page[2]].chars);
        }
        paintPage(g, page[7]);
        drawSlotCell(g, page);
        if (page[9] == 2) {
            // Layout 2 draws the text whose id is in column 11, shifted by the scroll offset.
            drawTextBlock(g, texts[page[11]].chars, TextRenderer.clipMinY + offsetY, 0);
        }
        if (page[3] != 0) {
            fonts[0].drawString(g, softkeyX(), softkeyY(), texts[page[3]].chars);
        }
        if (page[5] != 0) {
            // Right-aligned using the label's measured width.
            fonts[0].drawString(g, width - softkeyX() - fonts[0].measure(texts[page[5]].chars), softkeyY(), texts[page[5]].chars);
        }
    }

    /**
     * The sound prompt, shown before the fonts load: -1 until answered, then 0 (off) or 1 (on).
     */
    public final int drawSoundPrompt(Graphics g, int keys) {
        int p = pressed(keys);
        // Any direction bit toggles the choice between 0 and 1.
        if ((p & 0xF) != 0) {
            choice ^= 1;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++) {
            // The two options sit at height/2 − 20 and height/2.
            g.drawString((i == choice ? "> " : "") + text(103 + i), centerX, height / 2 + (i - 1) * 20, Graphics.HCENTER | Graphics.TOP);
        }
        return (p & 0x110) != 0 ? choice : -1;
    }

    public final void showHint(int id) {
        hint = id;
    }

    public final void drawSplash(Graphics g, Image img, int progress) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (img != null) {
            g.drawImage(img, centerX, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFFFFF);
        if (hint != 0) {
            g.drawString(text(hint), centerX, height - 40, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawRect(centerX - 50, height - 16, 100, 6);
        // progress is in pixels of the 100-wide bar, so 0 to 100 covers empty to full.
        g.fillRect(centerX - 50, height - 16, progress, 6);
    }

    /**
     * Shows the image on the colour; true once every frames calls.
     */
    public final boolean drawFade(Graphics g, Image img, int colour, int frames) {
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.drawImage(img, centerX, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        // Example: frames 3 returns false, false, true, then the count restarts.
        if (++fadeFrames < frames) {
            return false;
        }
        fadeFrames = 0;
        return true;
    }

    /**
     * The exit question: 0 on yes (left soft or fire), n on no (right soft), else -1.
     */
    public final int drawExitPrompt(Graphics g, int n, int keys) {
        int p = pressed(keys);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(text(17), centerX, height / 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text(2), 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(text(3), width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        // Fire counts as yes, like the left soft key.
        return (p & 0x110) != 0 ? 0 : (p & 0x200) != 0 ? n : -1;
    }
}
