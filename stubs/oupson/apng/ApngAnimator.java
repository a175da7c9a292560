// Stand-in for the APNG library's oupson.apng.ApngAnimator (not served): composes frames on a full-size canvas with offsets, blend and dispose ops.
package oupson.apng;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

public class ApngAnimator {
    public ApngAnimator(Context context) {
    }

    public ArrayList<Bitmap> draw(List<Frame> frames) {
        ArrayList<Bitmap> drawn = new ArrayList<>();
        if (frames.isEmpty())
            return drawn;
        Bitmap output = Bitmap.createBitmap(frames.get(0).maxWidth, frames.get(0).maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint replace = new Paint();
        replace.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (Frame frame : frames) {
            // dispose_op 2 restores the canvas as it was before this frame.
            Bitmap previous = frame.disposeOp == 2 ? output.copy(Bitmap.Config.ARGB_8888, false) : null;
            // blend_op 0 replaces the region, 1 draws over it.
            canvas.drawBitmap(frame.bitmap, frame.xOffset, frame.yOffset, frame.blendOp == 0 ? replace : null);
            drawn.add(output.copy(Bitmap.Config.ARGB_8888, false));
            if (frame.disposeOp == 1)
                canvas.drawRect(frame.xOffset, frame.yOffset, frame.xOffset + frame.width, frame.yOffset + frame.height, clear);
            else if (previous != null)
                canvas.drawBitmap(previous, 0, 0, replace);
        }
        return drawn;
    }
}
