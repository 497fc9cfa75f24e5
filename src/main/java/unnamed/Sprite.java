/*
 * Draws frames from one image, each frame described by a six-short record in a table: source x, y,
 * width, height and anchor offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    private short[] data;
    
    public final void set(final Image image, final short[] data) {
        this.image = image;
        this.data = data;
    }
    
    /**
     * Records start at index 1, so frame 2 reads data[13..18]. The region is drawn with anchor 0,
     * which MIDP treats as top-left, so the record's anchor point lands on (x, y).
     */
    public final void drawGlyph(final Graphics graphics, final int x, final int y, final int frame, final int transform) {
        final int base = 1 + 6 * frame;
        final short srcX = this.data[base + 0];
        final short srcY = this.data[base + 1];
        final short width = this.data[base + 2];
        final short height = this.data[base + 3];
        final short anchorX = this.data[base + 4];
        final short anchorY = this.data[base + 5];
        graphics.drawRegion(this.image, srcX, srcY, width, height, transform, x - anchorX, y - anchorY, 0);
    }
    
    /**
     * Returns data[index] as is, without the 1 + 6 * frame layout that drawGlyph uses.
     */
    public final int getGlyphWidth(final int index) {
        return this.data[index];
    }
}
