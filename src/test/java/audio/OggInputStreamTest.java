/*
 * Decodes a short stereo test tone through OggInputStream and checks the reported rate, the total
 * length, the end-of-stream signal and the shape of the waveform.
 */
package audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class OggInputStreamTest {
    // 0.1 s of a 440 Hz sine at half volume, 8000 Hz stereo
    static final String TONE = "src/test/resources/audio/tone.ogg";

    @Test
    void decodesTheToneWithAShortReadOnlyAtTheEnd() throws IOException {
        OggInputStream in = new OggInputStream(new FileInputStream(TONE));
        assertEquals(2, in.getFormat());
        assertEquals(8000, in.getRate());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1000];
        int n;
        // Reads until one read returns less than a full buffer: 800 frames × 2 channels × 2 bytes
        // = 3200 bytes arrive as 1000, 1000, 1000 and 200, and only after that must read report
        // -1.
        do {
            n = in.read(b, 0, b.length);
            out.write(b, 0, n);
        } while (n == b.length);
        assertEquals(-1, in.read(b, 0, b.length));
        byte[] pcm = out.toByteArray();
        assertEquals(800 * 2 * 2, pcm.length);

        // little-endian samples of a sine: near half scale at the peak, and no jumps between neighbours
        int peak = 0, prev = 0;
        // Each frame is four bytes, so stepping by 4 checks the first channel only; a 440 Hz sine
        // at 8000 Hz turns about 0.35 radians per sample, a step of at most roughly 5700 at
        // amplitude 16384, below the 7000 limit.
        for (int i = 0; i < pcm.length; i += 4) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            peak = Math.max(peak, Math.abs(s));
            assertTrue(i == 0 || Math.abs(s - prev) < 7000);
            prev = s;
        }
        assertEquals(16384, peak, 1500);
    }
}
