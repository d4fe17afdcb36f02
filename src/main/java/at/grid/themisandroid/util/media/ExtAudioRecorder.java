/*
 * Records in one pass through the calls setOutputFile, prepare, start, stop and release; each call
 * first checks the state left by the one before it. For WAV, prepare writes a 44 byte header with
 * both size fields still zero. Start hands reading to a background thread that appends each buffer
 * to the file and adds up payloadSize. Stop ends that loop through the shared state, waits for the
 * thread, then writes the two sizes into the header. The AMR path hands all of this to
 * MediaRecorder.
 */
package at.grid.themisandroid.util.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import at.grid.themisandroid.util.system.LogUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a file: uncompressed as a 16 bit mono PCM WAV file through
 * AudioRecord, compressed as AMR through MediaRecorder. An instance records once: INITIALIZING
 * after setOutputFile, READY after prepare, RECORDING after start, STOPPED after stop; any failure
 * gives ERROR.
 */
public class ExtAudioRecorder {

    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

    /**
     * Mono 16 bit at this rate gives 88200 bytes per second.
     */
    private static final int SAMPLE_RATE = 44100;

    private final boolean compressed;
    /**
     * Written by the caller's thread and read by the recording thread's loop, so a change must be
     * seen at once.
     */
    private volatile State state = State.INITIALIZING;
    private String outputFile;

    private AudioRecord audioRecord;
    private MediaRecorder mediaRecorder;
    private RandomAccessFile wavFile;
    private Thread recordingThread;
    private int bufferSize;
    /**
     * The recording thread adds to it, and stop reads it after join.
     */
    private volatile int payloadSize;

    private ExtAudioRecorder(boolean compressed) {
        this.compressed = compressed;
    }

    public static ExtAudioRecorder getInstance(boolean compressed) {
        return new ExtAudioRecorder(compressed);
    }

    public State getState() {
        return state;
    }

    public void setOutputFile(String outputFile) {
        if (state == State.INITIALIZING) {
            this.outputFile = outputFile;
        }
    }

    public void prepare() {
        if (state != State.INITIALIZING || outputFile == null) {
            state = State.ERROR;
            return;
        }
        try {
            if (compressed) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(outputFile);
                mediaRecorder.prepare();
            } else {
                // Makes the buffer at least 4096 bytes. A negative error code from
                // getMinBufferSize also ends up as 4096.
                bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                wavFile = new RandomAccessFile(outputFile, "rw");
                // Cuts off an older, longer file so that no stale bytes remain after the new data.
                wavFile.setLength(0);
                payloadSize = 0;
                writeWavHeader();
            }
            state = State.READY;
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not prepare recording", e);
            state = State.ERROR;
        }
    }

    /**
     * Recording runs on its own thread until stop.
     */
    public void start() {
        if (state != State.READY) {
            state = State.ERROR;
            return;
        }
        try {
            if (compressed) {
                mediaRecorder.start();
            } else {
                audioRecord.startRecording();
                // Must be set before the thread starts, or the loop in readAudio would see READY
                // and end at once.
                state = State.RECORDING;
                recordingThread = new Thread(this::readAudio, "ExtAudioRecorder");
                recordingThread.start();
            }
            state = State.RECORDING;
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not start recording", e);
            state = State.ERROR;
        }
    }

    private void readAudio() {
        byte[] buffer = new byte[bufferSize];
        // Ends when stop changes the state, when read returns 0 or an error code, or when a write
        // fails.
        while (state == State.RECORDING) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                break;
            }
            try {
                wavFile.write(buffer, 0, read);
                payloadSize += read;
            } catch (IOException e) {
                LogUtils.addToLog(getClass().getName(), "Could not write recording", e);
                break;
            }
        }
    }

    /**
     * Ends a running recording and completes the file; does nothing in any other state.
     */
    public void stop() {
        if (state != State.RECORDING) {
            return;
        }
        // Set before audioRecord.stop so the reading loop ends; join then waits for its last write
        // before the header is changed.
        state = State.STOPPED;
        try {
            if (compressed) {
                mediaRecorder.stop();
            } else {
                audioRecord.stop();
                recordingThread.join();
                // the sizes in the header are known only now
                wavFile.seek(4);
                // RandomAccessFile writes big-endian and WAV is little-endian, hence reverseBytes.
                // The RIFF size leaves out the first 8 bytes: a one second recording has a payload
                // of 88200 and stores 88236.
                wavFile.writeInt(Integer.reverseBytes(36 + payloadSize));
                wavFile.seek(40);
                // Offset 40 is the data chunk's size field, the last four bytes of the header.
                wavFile.writeInt(Integer.reverseBytes(payloadSize));
                wavFile.close();
                wavFile = null;
            }
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not stop recording", e);
            state = State.ERROR;
        }
    }

    /**
     * Frees the microphone; may be called in any state and more than once.
     */
    public void release() {
        // Stops first so that a WAV file still gets its sizes before it is closed.
        if (state == State.RECORDING) {
            stop();
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (wavFile != null) {
            try {
                wavFile.close();
            } catch (IOException e) {
                LogUtils.addToLog(getClass().getName(), null, e);
            }
            wavFile = null;
        }
    }

    /**
     * RIFF/WAVE header for 16 bit mono PCM; the two sizes are filled in by stop.
     */
    private void writeWavHeader() throws IOException {
        // Each mono 16 bit sample takes 2 bytes, so 44100 * 2 = 88200.
        int byteRate = SAMPLE_RATE * 2;
        wavFile.writeBytes("RIFF");
        // Placeholder for the RIFF size, filled in at offset 4 by stop.
        wavFile.writeInt(0);
        wavFile.writeBytes("WAVE");
        wavFile.writeBytes("fmt ");
        wavFile.writeInt(Integer.reverseBytes(16));
        // Format code 1 is PCM, and the next field is the single channel.
        wavFile.writeShort(Short.reverseBytes((short) 1));
        wavFile.writeShort(Short.reverseBytes((short) 1));
        wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        wavFile.writeInt(Integer.reverseBytes(byteRate));
        // Block align is 2 bytes per sample frame, followed by 16 bits per sample.
        wavFile.writeShort(Short.reverseBytes((short) 2));
        wavFile.writeShort(Short.reverseBytes((short) 16));
        wavFile.writeBytes("data");
        wavFile.writeInt(0);
    }
}
