package audio;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the first logical Ogg Vorbis stream into 16-bit signed little-endian PCM, channels
 * interleaved.
 */
public class OggInputStream extends InputStream {
    private InputStream in;

    private SyncState sync = new SyncState();
    private StreamState stream = new StreamState();
    private Page page = new Page();
    private Packet packet = new Packet();
    private Info info = new Info();
    private Comment comment = new Comment();
    private DspState dsp = new DspState();
    private Block block;

    /**
     * synthesis_pcmout fills pcm[0] with one float array per channel. index gives each channel's
     * first unread sample.
     */
    private float[][][] pcm = new float[1][][];
    private int[] index;

    private byte[] out = new byte[0];
    private int outPos, outLen;
    // sample frames given out so far, and the last one's position as the end packet states it
    private long done, end = Long.MAX_VALUE;

    public OggInputStream(InputStream in) throws IOException {
        this.in = in;
        sync.init();
        info.init();
        comment.init();

        // The first page's serial number picks the logical stream. Later pages with another serial
        // are not decoded.
        if (!nextPage())
            throw new IOException("Not an Ogg stream");
        stream.init(page.serialno());
        stream.pagein(page);

        // identification, comment and setup headers
        for (int i = 0; i < 3; i++) {
            // The identification, comment and setup packets must come in that order, and every one
            // must be accepted.
            if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0)
                throw new IOException("Not a Vorbis stream");
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        index = new int[info.channels];
    }

    public int getFormat() {
        return info.channels;
    }

    public int getRate() {
        return info.rate;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask makes byte 0xFF return 255 instead of -1, which would mean the stream had
        // ended.
        return (read(b, 0, 1) == 1)? b[0] & 0xff : -1;
    }

    /**
     * Fills all of len unless the stream ends; -1 once nothing is left.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            if (outPos == outLen && !decode())
                break;
            int c = Math.min(len - n, outLen - outPos);
            System.arraycopy(out, outPos, b, off + n, c);
            outPos += c;
            n += c;
        }
        // A len of 0 returns 0, not -1.
        return (n == 0 && len > 0)? -1 : n;
    }

    private boolean nextPage() throws IOException {
        // pageout gives -1 for skipped garbage, 0 when it needs more data
        while (sync.pageout(page) != 1) {
            // Returns the offset in sync.data where 4096 free bytes start.
            int i = sync.buffer(4096);
            int n = in.read(sync.data, i, 4096);
            // A read of 0 bytes also counts as the end.
            if (n <= 0)
                return false;
            sync.wrote(n);
        }
        return true;
    }

    private boolean nextPacket() throws IOException {
        int r;
        // packetout gives -1 for a gap, 0 when it needs another page; pages of other streams are refused by pagein
        while ((r = stream.packetout(packet)) != 1) {
            if (r == 0) {
                if (!nextPage())
                    return false;
                stream.pagein(page);
            }
        }
        return true;
    }

    private boolean decode() throws IOException {
        int samples;
        // A packet that block.synthesis refuses is skipped without ending the stream.
        while ((samples = dsp.synthesis_pcmout(pcm, index)) <= 0) {
            if (!nextPacket())
                return false;
            // The granule position of the end packet is the stream's total length in sample
            // frames.
            if (packet.e_o_s != 0)
                end = packet.granulepos;
            if (block.synthesis(packet) == 0)
                dsp.synthesis_blockin(block);
        }
        // the last block is decoded whole; the stream ends inside it
        int n = (int) Math.min(samples, end - done);
        if (n <= 0)
            return false;

        int channels = info.channels;
        outLen = n * channels * 2;
        if (out.length < outLen)
            out = new byte[outLen];
        for (int c = 0; c < channels; c++) {
            float[] data = pcm[0][c];
            for (int i = 0; i < n; i++) {
                // Decoded floats can go a little past ±1, hence the clamp below.
                int v = (int) (data[index[c] + i] * 32767);
                v = Math.max(-32768, Math.min(32767, v));
                // The channels are interleaved, so frame i of channel c starts at byte (i *
                // channels + c) * 2.
                int p = (i * channels + c) * 2;
                out[p] = (byte) v;
                out[p + 1] = (byte) (v >> 8);
            }
        }
        // All decoded samples are consumed, including any past end, which are dropped.
        dsp.synthesis_read(samples);
        done += n;
        outPos = 0;
        return true;
    }
}
