package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite {

    private Image image;
    private short[] frameData;

    public final void set( Image image, short[] data )
    {
        this.image = image;
        frameData = data;
    }

    // each frame has 6 entries after the header: region x, y, w, h and anchor offset x, y
    public final void draw( Graphics g, int x, int y, int frame, int flip )
    {
        // Entry 0 is a header, so frame 2 reads entries 13 to 18.
        int v = 1 + ( frame * 6 );
        short rx = frameData[ v++ ];
        short ry = frameData[ v++ ];
        short rw = frameData[ v++ ];
        short rh = frameData[ v++ ];
        short ox = frameData[ v++ ];
        short oy = frameData[ v ];
        // Subtracting the anchor makes (x, y) the anchor point; flip is passed as the drawRegion
        // transform.
        g.drawRegion( image, rx, ry, rw, rh, flip, x - ox, y - oy, 0 );
    }

    public final int valueAt( int index )
    {
        // Reads raw entries, header included.
        return frameData[ index ];
    }
}
