/*
 * Loads every .ogg and .wav file in res/sounds into a static table keyed by file name, then lets
 * the rest of the program play, loop, stop, tune and measure each sound by that name. The
 * constructor picks one of two backends from Main.useOpenAL: an OpenAL device and context holding
 * Source objects, or a JavaSound output line shared by StupidClip objects. Every static method
 * checks the same flag and uses only that backend's map, and the other map is never created, so
 * the flag must not change after construction. The constructor must run before any static call,
 * and dispose releases the OpenAL resources.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.sound3d.AudioSystem3D;
import com.jogamp.openal.sound3d.Buffer;
import com.jogamp.openal.sound3d.Context;
import com.jogamp.openal.sound3d.Device;
import com.jogamp.openal.sound3d.Source;

import gui.GuiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

import main.Main;
import main.Settings;

public class Audio {
    /**
     * Set by the constructor, so it holds the most recently built instance.
     */
    public static Audio instance;

    public static Device dev;
    public static Context ctx;

    /**
     * Created only in OpenAL mode; keys are file names without their extension, so "jump.ogg" is
     * stored as "jump".
     */
    public static HashMap<String, Source> soundsAL;

    public static AudioLine line;
    /**
     * Created only in JavaSound mode; every clip is loaded against the single shared line.
     */
    public static HashMap<String, StupidClip> soundsJ;

    public Audio() {
        instance = this;

        if (!Main.useOpenAL) {
            try {
                System.out.println("Initializing JavaSound");

                // Uses a 44100 Hz rate and the buffer size from Main.audioBuffer; if this fails,
                // the error is shown and construction continues with line left null.
                line = new AudioLine(44100, Main.audioBuffer);
            } catch (LineUnavailableException e) {
                Main.error("Could not create java sound output!", "JavaSound error");
                e.printStackTrace();
            }
            soundsJ = new HashMap<String,StupidClip>();
        } else {
            soundsAL = new HashMap<String,Source>();

            try {
                AudioSystem3D.init();
            } finally {
                try {
                    dev = AudioSystem3D.openDevice(null);
                    ctx = AudioSystem3D.createContext(dev);
                    AudioSystem3D.makeContextCurrent( ctx );
                } catch(NullPointerException e) {
                    int result = JOptionPane.showConfirmDialog(null, "Oops, OpenAL isn't supported.\n" +
                            "In most cases this can be fixed by running the appropriate installer for your system.\n\n" +
                            "Press yes to visit the OpenAL download page.\n" +
                            "Press no to start the game with JavaSound next time.\n" +
                            "Press cancel to quit with no action.", "OpenAL Error", JOptionPane.YES_NO_CANCEL_OPTION);
                    // Yes opens the download page, No saves JavaSound as the backend for the next
                    // start, and Cancel does neither; all three then exit with status 1.
                    if (result == JOptionPane.YES_OPTION) {
                        GuiUtil.openURL("http://connect.creativelabs.com/openal/Downloads/Forms/AllItems.aspx");
                    }
                    if (result == JOptionPane.NO_OPTION) {
                        Main.useOpenAL = false;
                        Settings.writeSettings();
                    }
                    System.exit(1);
                }
            }
            System.out.println("AudioSystem3D started");
        }

        loadDir("res/sounds");
    }

    /**
     * The name must be a key that load stored, or the lookup returns null and the call throws.
     * Looping is switched off first, so a sound last started with loop plays only once.
     */
    public static void play(String name) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);

            s.setLooping(false);
            s.play();
        } else {
            StupidClip s = soundsJ.get(name);

            s.setLooping(false);
            s.play();
        }
    }

    public static void loop(String name) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);

            s.setLooping(true);
            s.play();
        } else {
            StupidClip s = soundsJ.get(name);

            s.setLooping(true);
            s.play();
        }
    }

    public static void stop(String name) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);
            s.stop();
        } else {
            StupidClip s = soundsJ.get(name);
            s.stop();
        }
    }

    /**
     * The value is passed straight through as gain; OpenAL needs it narrowed to float.
     */
    public static void volume(String name, double value) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);
            s.setGain((float) value);
        } else {
            StupidClip s = soundsJ.get(name);
            s.setGain(value);
        }
    }

    /**
     * OpenAL treats the value as pitch, and the JavaSound clip treats it as frequency.
     */
    public static void frequency(String name, double value) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);
            s.setPitch((float) value);
        } else {
            StupidClip s = soundsJ.get(name);
            s.setFrequency((float) value);
        }
    }

    /**
     * Removes the name, so any later call with it fails. Only OpenAL also deletes the native
     * source.
     */
    public static void close(String name) {
        if (Main.useOpenAL) {
            Source s = soundsAL.get(name);
            s.stop();
            s.delete();

            soundsAL.remove(name);
        } else {
            StupidClip s = soundsJ.get(name);
            s.stop();

            soundsJ.remove(name);
        }
    }

    /**
     * Stops every sound but keeps all of them loaded for replay.
     */
    public static void stopAll() {
        if (Main.useOpenAL) {
            Iterator<Map.Entry<String, Source>> it = soundsAL.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Source> pairs = it.next();
                pairs.getValue().stop();
            }
        } else {
            Iterator<Map.Entry<String, StupidClip>> it = soundsJ.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, StupidClip> pairs = it.next();
                pairs.getValue().stop();
            }
        }
    }

    /**
     * Matches only lowercase .ogg and .wav endings. If the directory is missing, nothing is loaded
     * and "done" is still printed. If two files share a base name, such as a.ogg and a.wav, the
     * one listed later replaces the earlier one.
     */
    public void loadDir(String dirName) {
        File dir = new File(dirName);

        System.out.print("Load sound dir: " + dirName + " ... ");
        if(dir.isDirectory()) {
            for(String file : dir.list()) {
                if (file.endsWith(".ogg") || file.endsWith(".wav"))
                    load(dirName, file);
            }
        }
        System.out.println("... done.");
    }

    public void load(String dirName, String name) {
        String key;
        String format;

        // Scans back for the last dot. For "hit.wav" it stops at 3, giving key "hit" and format
        // "wav". If it reaches 0, there is no dot or only a leading one, and the file is skipped.
        int pos = name.length() - 1;
        while (name.charAt(pos) != '.' && pos > 0)
            pos--;
        if (pos == 0) // 0, meaning the file has no suffix
            return;

        key = name.substring(0, pos);
        format = name.substring(pos + 1, name.length());

        System.out.print(name + " ");
        try {
            // Any format other than "ogg", in any letter case, takes the WAV path.
            if (format.toLowerCase().equals("ogg")) {
                if (Main.useOpenAL) {
                    soundsAL.put(key, loadOgg(dirName + "/" + name));
                } else {
                    soundsJ.put(key, StupidClip.loadOgg(dirName + "/" + name, line));
                }
            } else {
                if (Main.useOpenAL) {
                    soundsAL.put(key, loadWav(dirName + "/" + name));
                } else {
                    soundsJ.put(key, StupidClip.loadWav(dirName + "/" + name, line));
                }
            }

        } catch (Exception e) {
            // A failed file is reported and left out of the map, and loading of the rest
            // continues.
            System.out.println("Missing or corrupt audio");
            e.printStackTrace();
        }
    }

    private Source loadWav(String fname) throws IOException, UnsupportedAudioFileException {
        return AudioSystem3D.loadSource(new FileInputStream(fname));
    }

    private Source loadOgg(String fname) throws IOException {
        // The file is closed whether the sound loads or not.
        try (FileInputStream fileInput = new FileInputStream(fname)) {
            // Decodes the whole file into memory, then uploads it into one buffer attached to a
            // new source.
            OggInputStream oggInput = new OggInputStream(fileInput);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(256*1024);

            // read in the ogg file
            byteOut.reset();
            byte[] copyBuffer = new byte[4096];

            boolean done = false;
            while (!done) {
                int bytesRead = oggInput.read(copyBuffer,0,copyBuffer.length);
                if (bytesRead > 0) byteOut.write(copyBuffer,0,bytesRead);
                // Stops on the first short or negative read. A 10000-byte decode reads 4096, 4096,
                // then 1808 and stops there.
                done = (bytesRead != copyBuffer.length) || (bytesRead < 0);
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(byteOut.toByteArray());
            Buffer buffer = AudioSystem3D.generateBuffers(1)[0];

            // A format of 1 channel gives 16-bit mono, and anything else gives 16-bit stereo, at
            // the stream's own sample rate.
            buffer.configure(byteBuffer, (oggInput.getFormat() == 1)?AL.AL_FORMAT_MONO16:AL.AL_FORMAT_STEREO16, oggInput.getRate() );
            return AudioSystem3D.generateSource(buffer);
        }
    }

    /**
     * Does nothing in JavaSound mode. In OpenAL mode each source is stopped and deleted before the
     * context and device are closed.
     */
    public void dispose() {
        if (Main.useOpenAL) {
            Iterator<Map.Entry<String, Source>> it = soundsAL.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Source> pairs = it.next();

                pairs.getValue().stop();
                pairs.getValue().delete();
                System.out.print(pairs.getKey() + " closed ");
            }
            ctx.destroy();
            dev.close();
            System.out.println("... AudioSystem3D stopped");
        }
    }

    public static float lengthOf(String name) {
        if (Main.useOpenAL) {
            Buffer buf = soundsAL.get(name).getBuffer();
            // to find length = "data" chunk size / bytes per sample / samples per second
            int bytes = buf.getSize();
            // Bytes per sample frame across all channels. For example, 352800 bytes of 16-bit
            // stereo at 44100 Hz gives 4 bytes per frame, 88200 frames, and 2.0 seconds.
            int bytesPerSample = buf.getBitDepth() * buf.getNumChannels() / 8;
            int samplesPerSecond = buf.getFrequency();

            return (float)bytes / (float)bytesPerSample / (float)samplesPerSecond;
        } else {
            return soundsJ.get(name).getSecondLength();
        }
    }
}
