// Stand-in for the APNG library's oupson.apng.APNGDisassembler (not served): splits an APNG into frames, each rebuilt as a PNG and decoded with BitmapFactory.
package oupson.apng;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Walks the PNG chunks after the 8-byte signature and starts a Frame at each fcTL, reading its
 * size, offsets, dispose and blend ops, full IHDR size, and delay in milliseconds (a zero
 * denominator counts as 100). IDAT and fdAT payloads are appended to the current frame. Each frame
 * is then rebuilt as a standalone PNG (resized IHDR, chunks seen before the first fcTL, one IDAT,
 * IEND) and decoded with BitmapFactory.
 */
public class APNGDisassembler {
    public Apng disassemble(byte[] bytes) throws IOException {
        Apng apng = new Apng();
        ByteBuffer in = ByteBuffer.wrap(bytes);
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        byte[] header = null;
        Frame frame = null;
        int pos = 8;
        while (pos + 8 <= bytes.length) {
            int length = in.getInt(pos);
            int body = pos + 8;
            switch (new String(bytes, pos + 4, 4, StandardCharsets.US_ASCII)) {
                case "IHDR":
                    header = Arrays.copyOfRange(bytes, body, body + length);
                    break;
                case "fcTL":
                    frame = new Frame();
                    frame.width = in.getInt(body + 4);
                    frame.height = in.getInt(body + 8);
                    frame.xOffset = in.getInt(body + 12);
                    frame.yOffset = in.getInt(body + 16);
                    int delayDen = in.getShort(body + 22) & 0xffff;
                    frame.delay = (in.getShort(body + 20) & 0xffff) * 1000f / (delayDen == 0 ? 100 : delayDen);
                    frame.disposeOp = bytes[body + 24];
                    frame.blendOp = bytes[body + 25];
                    frame.maxWidth = ByteBuffer.wrap(header).getInt(0);
                    frame.maxHeight = ByteBuffer.wrap(header).getInt(4);
                    apng.frames.add(frame);
                    break;
                case "IDAT":
                    // Image data before any fcTL is a default image outside the animation.
                    if (frame != null)
                        frame.data.write(bytes, body, length);
                    break;
                case "fdAT":
                    frame.data.write(bytes, body + 4, length - 4);
                    break;
                case "acTL":
                case "IEND":
                    break;
                default:
                    // Palette, transparency, colour chunks: every frame's PNG needs them.
                    if (frame == null)
                        shared.write(bytes, pos, length + 12);
            }
            pos = body + length + 4;
        }

        for (Frame f : apng.frames) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(bytes, 0, 8);
            writeChunk(png, "IHDR", ByteBuffer.wrap(header.clone()).putInt(0, f.width).putInt(4, f.height).array());
            shared.writeTo(png);
            writeChunk(png, "IDAT", f.data.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
            f.bitmap = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        }
        return apng;
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
