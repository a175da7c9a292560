/*
 * Turns raw image bytes into one or more map marker icons plus a frame interval, so a caller can
 * show either a static marker or one that cycles through frames. The constructor checks whether
 * the bytes are an APNG. If they are, it disassembles them, renders the frames to bitmaps and
 * converts each bitmap in order. Otherwise it decodes one bitmap into a one-element array. All
 * three fields are fixed at construction and only read afterwards through the getters.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.BitmapDescriptor;

import de.welsatra.leitstellenspiel.v2.MainApplication;

import oupson.apng.Apng;
import oupson.apng.ApngAnimator;
import oupson.apng.utils.Utils;

public class APNG {

    @NonNull
    private final BitmapDescriptor[] mFrames;
    private final long mInterval;
    private final boolean mIsAnimated;

    public APNG(@NonNull byte[] bytes) throws Exception {
        if (Utils.Companion.isApng(bytes)) {
            mIsAnimated = true;
            Apng apngImage = de.welsatra.leitstellenspiel.v2.Utils.getApngDisassembler().disassemble(bytes);
            // Only the first frame's delay is kept, so a caller cycling frames at this interval
            // shows each frame for that same time.
            mInterval = (long) apngImage.getFrames().get(0).getDelay();
            mFrames = new BitmapDescriptor[apngImage.getFrames().size()];
            ApngAnimator anim = new ApngAnimator(MainApplication.getAppContext());
            int idx = 0;
            for (Bitmap bitmap :
                 anim.draw(apngImage.getFrames())) {
                mFrames[idx] = de.welsatra.leitstellenspiel.v2.Utils.createMarkerIcon(bitmap);
                idx++;
            }
        } else {
            // Plain images get a single icon and an interval of 0, so isAnimated is the flag to
            // check before cycling frames.
            mIsAnimated = false;
            mInterval = 0;
            mFrames = new BitmapDescriptor[1];
            mFrames[0] = de.welsatra.leitstellenspiel.v2.Utils.createMarkerIcon(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }

    @NonNull
    public BitmapDescriptor[] getFrames() {
        return this.mFrames;
    }

    @Nullable
    public BitmapDescriptor firstFrame() {
        if (this.mFrames.length <= 0) return null;
        return this.mFrames[0];
    }

    public long getInterval() {
        return this.mInterval;
    }

    public boolean isAnimated() {
        return this.mIsAnimated;
    }
}
