package audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A whole sound decoded into memory, mixed into its AudioLine while it plays. Mono is played on
 * both channels; a clip with another rate than the line's is resampled linearly.
 */
public class StupidClip {
    private AudioLine line;
    private short[] data;
    private int channels, frames;
    private float rate;

    // guarded by the line's lock
    private double pos;
    private boolean playing;

    private volatile boolean looping;
    private volatile double gain = 1;
    private volatile float frequency = 1;

    StupidClip(AudioLine line, byte[] pcm, int channels, float rate) {
        this.line = line;
        this.channels = channels;
        this.rate = rate;
        data = new short[pcm.length / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        // A trailing partial frame is left out of frames.
        frames = data.length / channels;
    }

    public static StupidClip loadOgg(String path, AudioLine line) throws IOException {
        FileInputStream file = new FileInputStream(path);
        OggInputStream in = new OggInputStream(file);
        byte[] pcm = readAll(in);
        file.close();
        return new StupidClip(line, pcm, in.getFormat(), in.getRate());
    }

    public static StupidClip loadWav(String path, AudioLine line) throws IOException, UnsupportedAudioFileException {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
        AudioFormat f = in.getFormat();
        // Converts to 16-bit signed little-endian at the same rate and channel count, the layout
        // the constructor reads.
        AudioInputStream pcmIn = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
        byte[] pcm = readAll(pcmIn);
        pcmIn.close();
        return new StupidClip(line, pcm, f.getChannels(), f.getSampleRate());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256*1024);
        byte[] buffer = new byte[4096];
        int n;
        // The loop also stops if read returns 0.
        while ((n = in.read(buffer, 0, buffer.length)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Starts from the beginning, also when already playing.
     */
    public void play() {
        // mixLoop holds the same lock while it mixes, so pos and playing never change in the
        // middle of a frame.
        synchronized (line) {
            pos = 0;
            playing = true;
            line.add(this);
        }
    }

    public void stop() {
        synchronized (line) {
            playing = false;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Linear: 0 silent, 1 as recorded.
     */
    public void setGain(double gain) {
        this.gain = gain;
    }

    /**
     * Playback speed, 1 as recorded.
     */
    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public float getSecondLength() {
        // The length at frequency 1.
        return frames / rate;
    }

    /**
     * Adds the next out.length / 2 stereo frames to out and returns false once the clip has
     * ended or was stopped. Called with the line's lock held.
     */
    boolean mix(int[] out) {
        // Source frames to move per output frame. A 22050 Hz clip on a 44100 Hz line at frequency
        // 1 gives 0.5.
        double step = rate * frequency / line.sampleRate;
        double g = gain;
        // A mono clip reads the same sample for both channels.
        int right = (channels > 1)? 1 : 0;

        for (int k = 0; k < out.length; k += 2) {
            if (pos >= frames) {
                if (looping)
                    pos %= frames;
                else
                    playing = false;
            }
            if (!playing)
                return false;

            int i = (int) pos;
            // The frame to interpolate toward. Past the last frame it is frame 0 when looping,
            // otherwise the last frame again.
            int j = (i + 1 < frames)? i + 1 : (looping? 0 : i);
            double t = pos - i;
            int a = i * channels, b = j * channels;
            // t is in [0, 1), so the result lies between frames i and j.
            out[k] += (int) (g * (data[a] + t * (data[b] - data[a])));
            out[k + 1] += (int) (g * (data[a + right] + t * (data[b + right] - data[a + right])));
            pos += step;
        }
        return true;
    }
}
