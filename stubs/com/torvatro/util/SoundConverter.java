// Stand-in for the host server's SoundConverter, which can't be had: decodes a WAV or AIFF file with
// javax.sound.sampled and encodes it to MP3 with jump3r as it is read.
package com.torvatro.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundConverter
{
    private final File file;
    private final long seekMs;

    public SoundConverter(String user, File file, long seekMs)
    {
        this.file = file;
        this.seekMs = seekMs;
    }

    /** Whether files of this iTunes kind can be converted. */
    public static boolean isConvertibleToMPEG(String kind)
    {
        return kind.equals("WAV audio file") || kind.equals("AIFF audio file");
    }

    /** The file from seekMs on, as MP3. */
    public InputStream getInputStream() throws IOException
    {
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(file);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("SoundConverter: can't decode " + file, e);
        }
        AudioFormat format = source.getFormat();
        AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
        AudioInputStream in = AudioSystem.getAudioInputStream(pcm, source);
        in.skipNBytes((long) (seekMs * pcm.getSampleRate() / 1000) * pcm.getFrameSize());
        LameEncoder encoder = new LameEncoder(pcm, 128, LameEncoder.CHANNEL_MODE_AUTO,
                                              LameEncoder.QUALITY_MIDDLE, false);
        return new MP3Stream(in, encoder);
    }

    /** Encodes the PCM a buffer at a time, as the reader asks for more. */
    private static class MP3Stream extends InputStream
    {
        private final AudioInputStream pcm;
        private final LameEncoder encoder;
        private final byte[] pcmBuffer;
        private final byte[] mp3Buffer;
        private int pos, length;
        private boolean finished;

        MP3Stream(AudioInputStream pcm, LameEncoder encoder)
        {
            this.pcm = pcm;
            this.encoder = encoder;
            pcmBuffer = new byte[encoder.getPCMBufferSize()];
            mp3Buffer = new byte[encoder.getMP3BufferSize()];
        }

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            while (pos == length) {
                if (finished) {
                    return -1;
                }
                int n = pcm.readNBytes(pcmBuffer, 0, pcmBuffer.length);
                pos = 0;
                if (n > 0) {
                    length = encoder.encodeBuffer(pcmBuffer, 0, n, mp3Buffer);
                } else {
                    length = encoder.encodeFinish(mp3Buffer);
                    encoder.close();
                    finished = true;
                }
            }
            len = Math.min(len, length - pos);
            System.arraycopy(mp3Buffer, pos, b, off, len);
            pos += len;
            return len;
        }

        public void close() throws IOException
        {
            pcm.close();
        }
    }
}
