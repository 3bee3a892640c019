package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the audio and image files of the API's file hosts (the P4 and traffic sound
 * files, the no-events sound, webcam pictures, project images): generates small valid files.
 * - {@link #wav}: 16-bit mono PCM WAV with a soft sine tone.
 * - {@link #mp3Silence}: MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) whose side
 *   information is all zero, i.e. silence.
 * - {@link #png}: an RGB PNG with a colour gradient and a frame, colours derived from a seed.
 */
final class Media {

    private Media() {
    }

    static byte[] wav(double seconds, double frequencyHz) {
        int rate = 8000;
        int samples = (int) (rate * seconds);
        int dataLen = samples * 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + dataLen);
        try {
            bytes.write(ascii("RIFF"));
            le32(bytes, 36 + dataLen);
            bytes.write(ascii("WAVE"));
            bytes.write(ascii("fmt "));
            le32(bytes, 16);
            le16(bytes, 1);            // PCM
            le16(bytes, 1);            // mono
            le32(bytes, rate);
            le32(bytes, rate * 2);     // byte rate
            le16(bytes, 2);            // block align
            le16(bytes, 16);           // bits per sample
            bytes.write(ascii("data"));
            le32(bytes, dataLen);
            for (int i = 0; i < samples; i++) {
                double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.05));
                int v = (int) (3000 * fade * Math.sin(2 * Math.PI * frequencyHz * i / rate));
                le16(bytes, v);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static byte[] mp3Silence(double seconds) {
        // 1152 samples per frame at 44100 Hz; frame length 144 * 128000 / 44100 = 417 bytes
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        int frameLen = 417;
        byte[] out = new byte[frames * frameLen];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLen;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;   // MPEG-1, Layer III, no CRC
            out[o + 2] = (byte) 0x90;   // 128 kbit/s, 44.1 kHz, no padding
            out[o + 3] = (byte) 0xC4;   // mono, original
        }
        return out;
    }

    static byte[] png(int width, int height, long seed) {
        int r0 = (int) (seed & 0x7F) + 64;
        int g0 = (int) ((seed >> 7) & 0x7F) + 64;
        int b0 = (int) ((seed >> 14) & 0x7F) + 64;
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                boolean frame = x < 3 || y < 3 || x >= width - 3 || y >= height - 3;
                int shade = 255 * y / Math.max(1, height - 1);
                raw[p++] = (byte) (frame ? 40 : (r0 + shade) / 2);
                raw[p++] = (byte) (frame ? 40 : (g0 + 255 * x / Math.max(1, width - 1)) / 2);
                raw[p++] = (byte) (frame ? 40 : b0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            z.write(buf, 0, n);
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8);  // bit depth
            d.writeByte(2);  // colour type RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = ascii(type);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static void le32(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }
}
