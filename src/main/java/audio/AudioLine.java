package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import main.Main;

/**
 * A JavaSound output, 16-bit stereo, that a daemon thread keeps filled with the mix of the clips
 * that are playing, one game frame of sound at a time. Its lock guards the clips' play state.
 */
public class AudioLine {
    int sampleRate;

    private SourceDataLine line;
    private ArrayList<StupidClip> playing = new ArrayList<StupidClip>();
    private int[] mix;
    private byte[] bytes;

    /**
     * The line's buffer holds bufferFrames game frames of sampleRate / Main.FPS sample frames each.
     */
    public AudioLine(int sampleRate, int bufferFrames) throws LineUnavailableException {
        this.sampleRate = sampleRate;
        // One game frame of sound, in sample frames. At 44100 Hz and an FPS of 60 this is 735.
        int frameSamples = sampleRate / Main.FPS;
        // mix holds one int per channel per frame, left then right. bytes holds two bytes per
        // channel.
        mix = new int[frameSamples * 2];
        bytes = new byte[frameSamples * 4];

        AudioFormat format = new AudioFormat(sampleRate, 16, 2, true, false);
        line = AudioSystem.getSourceDataLine(format);
        // The buffer size is in bytes, so it holds bufferFrames whole frames of bytes.
        line.open(format, bytes.length * bufferFrames);
        line.start();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                mixLoop();
            }
        }, "AudioLine");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called with this line's lock held.
     */
    void add(StupidClip clip) {
        if (!playing.contains(clip))
            playing.add(clip);
    }

    private void mixLoop() {
        while (true) {
            // Cleared outside the lock, so play and stop only wait while the clips are being
            // mixed.
            Arrays.fill(mix, 0);
            synchronized (this) {
                // Runs backwards so that remove(i) does not skip the clip after a removed one.
                for (int i = playing.size() - 1; i >= 0; i--) {
                    if (!playing.get(i).mix(mix))
                        playing.remove(i);
                }
            }
            for (int i = 0; i < mix.length; i++) {
                // Clips are summed in int and can go past the 16-bit range, so the sum is clamped
                // rather than left to wrap.
                int v = Math.max(-32768, Math.min(32767, mix[i]));
                // Low byte first, as the little-endian format needs.
                bytes[2 * i] = (byte) v;
                bytes[2 * i + 1] = (byte) (v >> 8);
            }
            // With a real device this blocks until the line has room, which paces the loop.
            line.write(bytes, 0, bytes.length);

            // A line that took the frame at once and is still empty has no sound card behind it
            // (the null device); it is held to about real time instead of mixing at full speed.
            if (line.available() == line.getBufferSize()) {
                try {
                    Thread.sleep(1000 / Main.FPS);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
