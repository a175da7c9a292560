// Stand-in for the APNG library's oupson.apng.utils.Utils (not served), in its Kotlin companion shape: tells whether bytes are an animated PNG.
package oupson.apng.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Utils {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

        /** A PNG whose acTL chunk comes before the image data. */
        public boolean isApng(byte[] bytes) {
            if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG_SIGNATURE))
                return false;
            ByteBuffer in = ByteBuffer.wrap(bytes);
            for (int pos = 8; pos + 8 <= bytes.length; pos += in.getInt(pos) + 12) {
                String type = new String(bytes, pos + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("acTL"))
                    return true;
                if (type.equals("IDAT"))
                    return false;
            }
            return false;
        }
    }
}
