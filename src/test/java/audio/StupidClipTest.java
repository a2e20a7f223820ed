/*
 * Checks StupidClip against a live AudioLine at 8000 Hz with two channels: gain, playback speed
 * and looping are read off the calls to mix, and a generated WAV file checks the reported length.
 * Each test loads its clips fresh, so the tests share only the line.
 */
package audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mixing by hand is done holding the line's lock, which keeps the line's own thread off the clips.
 */
class StupidClipTest {
    static AudioLine line;

    @BeforeAll
    static void openLine() throws Exception {
        line = new AudioLine(8000, 2);
    }

    static StupidClip tone() throws Exception {
        return StupidClip.loadOgg(OggInputStreamTest.TONE, line);
    }

    @Test
    void gainHalfGivesHalfTheSamples() throws Exception {
        StupidClip c = tone();
        int[] full = new int[400], half = new int[400];
        // play is called again before the second mix so both buffers start at the clip's first
        // frame; only then can each half-gain value be expected to equal the full value
        // integer-divided by two.
        synchronized (line) {
            c.play();
            c.mix(full);
            c.setGain(0.5);
            c.play();
            c.mix(half);
        }
        assertTrue(Math.abs(full[100]) > 1000);
        for (int i = 0; i < full.length; i++)
            assertEquals(full[i] / 2, half[i]);
    }

    @Test
    void frequencyTwoEndsInHalfTheTime() throws Exception {
        assertEquals(800, framesUntilEnd(1));
        assertEquals(400, framesUntilEnd(2));
    }

    static int framesUntilEnd(float frequency) throws Exception {
        StupidClip c = tone();
        c.setFrequency(frequency);
        int n = 0;
        synchronized (line) {
            c.play();
            // Each mix call with two ints consumes one stereo frame, so the count is the number of
            // frames played: the 0.1 s tone lasts 800 frames at frequency 1 and 400 at frequency
            // 2.
            while (c.mix(new int[2]))
                n++;
        }
        return n;
    }

    @Test
    void loopingStartsOverWhileAPlainOneStops() throws Exception {
        StupidClip plain = tone(), loop = tone();
        loop.setLooping(true);
        int[] first = new int[200], again = new int[200];
        synchronized (line) {
            loop.play();
            loop.mix(first);
            // 100 frames plus 700 frames use up all 800 of the clip, so the next mix must start
            // over from the beginning and match the first buffer.
            loop.mix(new int[1400]);
            assertTrue(loop.mix(again));
            plain.play();
        }
        assertArrayEquals(first, again);

        // the line's thread plays both on, well past the plain one's 0.1 s
        Thread.sleep(500);
        synchronized (line) {
            assertFalse(plain.mix(new int[2]));
            assertTrue(loop.mix(new int[2]));
        }
    }

    @Test
    void oneSecondWav(@TempDir File dir) throws Exception {
        // 8-bit, so its length also shows the conversion to 16-bit
        File f = new File(dir, "second.wav");
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        // The stream's length is given in frames: 8000 one-byte frames at 8000 Hz make exactly one
        // second.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000), AudioFileFormat.Type.WAVE, f);
        assertEquals(1f, StupidClip.loadWav(f.getPath(), line).getSecondLength(), 1e-6);
    }
}
