// Stand-in for the APNG library's oupson.apng.Frame (not served): one decoded frame and its placement.
package oupson.apng;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Frame {
    int width;
    int height;
    int xOffset;
    int yOffset;
    int maxWidth;
    int maxHeight;
    byte disposeOp;
    byte blendOp;
    float delay;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    Bitmap bitmap;

    /** Milliseconds this frame stays on screen. */
    public float getDelay() {
        return delay;
    }
}
