/*
 * Records microphone audio into a WAV file through one shared instance. start writes a placeholder
 * header and starts an AudioRecord. A background thread then copies each read buffer into the file
 * while the volatile recording flag stays true. stop clears the flag and stops the recorder so a
 * blocked read returns, then joins the thread, which rewrites the header with the final sizes and
 * closes the file. Calls must alternate start then stop, since both use the audioRecord and
 * recordThread fields.
 */
package cn.dalbenor.luggage_tag.activity.record_audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file: 16-bit PCM, mono, 16000 Hz. The samples are written on
 * a background thread as they arrive, and stop completes the header.
 */
public class AudioRecorder {
    static final int SAMPLE_RATE = 16000;
    /**
     * Created by the first getInstance call and returned to every later caller.
     */
    static AudioRecorder instance;

    AudioRecord audioRecord;
    Thread recordThread;
    /**
     * Volatile because stop writes it on the calling thread while writeWav reads it in its loop on
     * the record thread.
     */
    volatile boolean recording = false;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * The file exists, with a header for no data yet, when this returns.
     */
    public void start(String path) {
        // The minimum size for this format serves both as the recorder's internal buffer and as
        // the size of each read in writeWav.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final RandomAccessFile file;
        try {
            file = new RandomAccessFile(path, "rw");
            // Truncates any earlier recording at this path, so a shorter take leaves no old bytes
            // after its data.
            file.setLength(0);
            file.write(wavHeader(0));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        // Set before the thread starts, or the loop in writeWav could see false at once and finish
        // an empty file.
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeWav(file, bufferSize);
            }
        });
        recordThread.start();
    }

    /**
     * Returns once the file is complete and closed. Does nothing when nothing is recording.
     */
    public void stop() {
        if (recordThread == null) {
            return;
        }
        recording = false;
        // Stopping first lets a blocked read return, so the thread can finish the file.
        audioRecord.stop();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing it makes a second stop call return early instead of touching a released
        // recorder.
        recordThread = null;
        audioRecord.release();
        audioRecord = null;
    }

    void writeWav(RandomAccessFile file, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        int dataSize = 0;
        try {
            while (recording) {
                // read blocks until data arrives; after stop it can return 0 or a negative error
                // code, which the check below skips.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    file.write(buffer, 0, read);
                    // Counts bytes, not samples: at 2 bytes per mono sample, one second at 16000
                    // Hz adds 32000.
                    dataSize += read;
                }
            }
            // Rewrites the header with the final RIFF and data sizes.
            file.seek(0);
            file.write(wavHeader(dataSize));
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static byte[] wavHeader(int dataSize) {
        // 44 bytes, all little-endian as WAV requires: a 12-byte RIFF descriptor, a 24-byte fmt
        // chunk and an 8-byte data chunk header.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, 36 header bytes plus the data; for
        // example, 32000 data bytes give 32036.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // The first 1 is the PCM format tag and the second is the channel count.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is 16000 times 2 bytes per frame, which is 32000; block align 2 and 16 bits
        // per sample match mono 16-bit PCM.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
