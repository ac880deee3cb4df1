/*
 * Captures mono 16-bit PCM from the camcorder audio source on its own thread and, depending on the
 * constructor flag, either hands each read straight to an encoder (the hardware AAC encoder or
 * FFmpeg.recordSample) or appends it to config.audioPath. Other threads steer run() only through
 * shared fields: recordingEnabled pauses and resumes capture, and recordStatus reports progress
 * and ends the loop. Callers start the thread, may use waitForInit(), toggle capture with
 * pauseRecording()/resumeRecording(), and end it with stopRecording(). In file mode run() then
 * reloads the file, fades every pause seam and both ends, and rewrites it. mixCollages separately
 * mixes finished PCM files into one.
 */
package com.zenvilin.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.zenvilin.android.engine.base.gl.FileUtil;
import com.zenvilin.android.engine.video.encoder.AudioEncoder;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.RecordContext;
import com.zenvilin.android.engine.video.settings.RecordStatus;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderThread extends Thread {

    private static final String TAG = AudioRecorderThread.class.getSimpleName();

    private final AudioRecord audioRecord;
    /**
     * Bytes requested per read, always a multiple of 2048, so the FFmpeg path in run() can cut
     * each full read into whole 2048-byte slices.
     */
    private int bufferSize;

    /**
     * Counts only bytes consumed while not paused, so in file mode it equals the length of the
     * written file. Halved, it is a sample index, because each mono 16-bit sample takes two bytes.
     */
    private long totalBytesRead;
    private int lastReadCount;
    /**
     * Direct, native-order buffer reused for every read; each consumer in run() sets position and
     * limit itself before using it.
     */
    private ByteBuffer readBuffer;

    private boolean onTheFlyRecording;
    private RecordContext config;
    private RecordStatus recordStatus;
    private AudioEncoder hwAacEncoder;

    /**
     * While true, run() treats capture as paused and drops what it reads; while false it keeps the
     * data. It starts true, so nothing is kept until clearPause() or resumeRecording() sets it
     * false.
     */
    private AtomicBoolean recordingEnabled;
    private long pauseStartMillis;
    private long resumeMillis;
    /**
     * Sum of wall-clock pause lengths in milliseconds, subtracted from the hardware encoder's
     * timestamps.
     */
    private long pausedDurationMillis;

    /**
     * Sample index in the kept stream at each transition into pause, in ascending order; run()
     * fades the audio around each one in file mode.
     */
    private List<Integer> pausedPositionIndexes;
    /**
     * Pause state as run() itself has applied it; pauseRecording() and resumeRecording() poll it
     * to learn that the loop has reacted.
     */
    private boolean paused;

    public AudioRecorderThread(RecordContext config, boolean onTheFly, AudioEncoder hwAacEncoder) {
        setName(TAG);
        Log.i(TAG, "AudioRecorderThread():onTheFlyRecording:" + onTheFly);
        this.config = config;

        this.bufferSize = getBufferSizeBytes(config.sampleRate);

        Log.i(TAG, "mBufferSizeInBytes:" + bufferSize);

        // The same bufferSize is passed here and used as the read size in run().
        this.audioRecord =
                new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                        config.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);

        this.recordStatus = RecordStatus.RECORDING_OFF;
        this.readBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());

        this.pausedDurationMillis = 0;

        this.pausedPositionIndexes = new ArrayList<>();
        this.paused = false;
        this.onTheFlyRecording = onTheFly;
        this.hwAacEncoder = hwAacEncoder;
        this.recordingEnabled = new AtomicBoolean(true);
        // A null encoder is rejected only when hardware encoding and MP4 output are both selected.
        if (Constants.useHwEncoder && Constants.isMp4Format()) {
            if (this.hwAacEncoder == null) {
                throw new RuntimeException("mHWAACEncoder is null");
            }
        }
    }

    /**
     * Starts from the platform minimum for mono 16-bit at this rate and rounds up to the next
     * multiple of 2048 bytes; for example 3528 gives 3528 % 2048 = 1480, plus 2048 - 1480 = 568,
     * which makes 4096, while 4096 itself stays unchanged.
     */
    private static int getBufferSizeBytes(int sampleRate) {
        int bytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "getDeviceAudioSampleSizeInBytes:bytes:" + bytes);
        // round up to a multiple of 2048 bytes
        if (bytes % 2048 != 0) {
            bytes += 2048 - (bytes % 2048);
        }
        return bytes;
    }

    /**
     * Smallest capacity in shorts across the list; the mix loops stop there so no buffer is read
     * past its end. An empty list yields the 999999999 starting value.
     */
    private static int minCapacity(List<ShortBuffer> bufferList) {
        int minCapacity = 999999999;
        for (int i = 0; i < bufferList.size(); i++) {
            ShortBuffer input = bufferList.get(i);
            int capacity = input.capacity();
            if (capacity < minCapacity) {
                minCapacity = capacity;
            }
        }
        return minCapacity;
    }

    /**
     * Edits shortBuffer in place around pauseIdx: the right side starts at pauseIdx + 1 and walks
     * forward, the left side starts at pauseIdx and walks back, and indexes outside 0..limit-1 are
     * skipped. With fadeAll, the nearest half of fadeLength on each side becomes silence and the
     * next half ramps linearly back up; for fadeLength 8, samples pauseIdx+1..pauseIdx+4 become 0
     * and pauseIdx+5..pauseIdx+8 are scaled by 0/4, 1/4, 2/4 and 3/4. Without fadeAll, one ramp
     * i/fadeLength spans the whole length.
     */
    private void applyFade(int pauseIdx, int fadeLength, ShortBuffer shortBuffer, boolean fadeAll) {
        int fadeLeft = 0;
        int fadeRight = 0;

        int limit = shortBuffer.limit();
        int rightStart = pauseIdx + 1;

        if (fadeAll) {
            int half = fadeLength / 2;

            // silence the first half around the pause point
            for (int i = 0; i < half; i++) {
                int rightFadeIdx = rightStart + i;
                if (rightFadeIdx < limit) {
                    shortBuffer.put(rightFadeIdx, (short) 0);
                    fadeRight++;
                }
                int leftFadeIdx = pauseIdx - i;
                if (leftFadeIdx >= 0) {
                    shortBuffer.put(leftFadeIdx, (short) 0);
                    fadeLeft++;
                }
            }

            // fade in over the second half
            for (int i = half; i < fadeLength; i++) {
                int rightFadeIdx = rightStart + i;
                if (rightFadeIdx < limit) {
                    // The product is computed in int, so a full-scale sample times the ramp cannot
                    // overflow before the cast back to short.
                    shortBuffer.put(rightFadeIdx, (short) (shortBuffer.get(rightFadeIdx) * (i - half) / half));
                    fadeRight++;
                }
                int leftFadeIdx = pauseIdx - i;
                if (leftFadeIdx >= 0) {
                    shortBuffer.put(leftFadeIdx, (short) (shortBuffer.get(leftFadeIdx) * (i - half) / half));
                    fadeLeft++;
                }
            }
        } else {
            for (int i = 0; i < fadeLength; i++) {
                int rightFadeIdx = rightStart + i;
                if (rightFadeIdx < limit) {
                    shortBuffer.put(rightFadeIdx, (short) (shortBuffer.get(rightFadeIdx) * i / fadeLength));
                    fadeRight++;
                }
                int leftFadeIdx = pauseIdx - i;
                if (leftFadeIdx >= 0) {
                    shortBuffer.put(leftFadeIdx, (short) (shortBuffer.get(leftFadeIdx) * i / fadeLength));
                    fadeLeft++;
                }
            }
        }

        Log.d(TAG, "audioFade:peakLeft:" + pauseIdx + " fadeLeft:" + fadeLeft + " fadeRight:" + fadeRight);

    }

    /**
     * Reads up to totalSize bytes with one channel read into a little-endian heap buffer and flips
     * it, so the limit marks the bytes actually read. On I/O failure it prints the stack trace and
     * returns null.
     */
    private ByteBuffer readFileToBuffer(String bufferPath, int totalSize) {
        ByteBuffer result = ByteBuffer.allocate(totalSize);
        result.order(ByteOrder.LITTLE_ENDIAN);
        try {
            new FileInputStream(bufferPath).getChannel().read(result);
            result.flip();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mixes the 16-bit PCM files sample by sample into outputPath and returns the number of
     * samples mixed, which is the shortest file's length in shorts. The short views share storage
     * with their byte buffers, and index 0 is always the first buffer of its pair, so the running
     * mix accumulates inside result0, which is what gets written. Samples past minCapacity keep
     * the first file's data. A single input is copied unchanged.
     */
    public static int mixCollages(String[] collageAudio, String outputPath) {
        int minCapacity = 0;
        if (collageAudio.length > 1) {
            List<ShortBuffer> bufferList = new LinkedList<>();

            ByteBuffer result0 = null;
            for (int i = 0; i < collageAudio.length; i++) {
                String bufferPath = collageAudio[i];
                ByteBuffer byteBuffer = FileUtil.readFileToBuffer(bufferPath);
                if (i == 0) {
                    result0 = byteBuffer;
                }
                bufferList.add(byteBuffer.asShortBuffer());
            }

            int collageCount = bufferList.size();
            minCapacity = minCapacity(bufferList);

            ShortBuffer oddWork = null;

            // An odd buffer is set aside before the rounds and mixed into the survivor afterwards;
            // with 5 inputs, rounds mix (0,1) and (2,3), then (0,2), and the fifth comes last. A
            // later round with an odd count simply carries its last buffer over.
            if (collageCount % 2 == 1) {
                oddWork = bufferList.get(bufferList.size() - 1);
                bufferList.remove(oddWork);
            }

            List<ShortBuffer> mixedDone = new LinkedList<>();

            // mix pairs into the first buffer of each pair until one buffer is left
            do {
                for (int inputColl = 0; inputColl + 1 < bufferList.size(); inputColl += 2) {
                    ShortBuffer data1 = bufferList.get(inputColl + 0);
                    ShortBuffer data2 = bufferList.get(inputColl + 1);

                    Log.d(TAG, "mixCollagesSafeClip:merge " + inputColl + " + " + (inputColl + 1));

                    for (int i = 0; i < minCapacity; i++) {
                        data1.put(i, mixSample(data1.get(i), data2.get(i)));
                    }

                    // Only the second buffer of each pair is dropped, so each round roughly halves
                    // the list while the first buffer keeps the mix.
                    mixedDone.add(data2);
                }
                for (int i = 0; i < mixedDone.size(); i++) {
                    bufferList.remove(mixedDone.get(i));
                }

                Log.d(TAG, "mixCollagesSafeClip:workList.size():" + bufferList.size());

            }
            while (bufferList.size() > 1);

            if (oddWork != null) {
                Log.d(TAG, "mixCollagesSafeClip:oddWork");
                ShortBuffer firstWork = bufferList.get(0);
                for (int i = 0; i < minCapacity; i++) {
                    firstWork.put(i, mixSample(firstWork.get(i), oddWork.get(i)));
                }
            }

            // result0 backs the view left at index 0, which holds the final mix.
            FileUtil.writeBufferToFile(result0, outputPath);
        } else {
            List<ShortBuffer> bufferList = new LinkedList<>();
            // The file is read once to measure its length and again to get a fresh buffer to copy
            // out.
            bufferList.add(FileUtil.readFileToBuffer(collageAudio[0]).asShortBuffer());
            minCapacity = minCapacity(bufferList);
            FileUtil.writeBufferToFile(FileUtil.readFileToBuffer(collageAudio[0]), outputPath);
        }

        return minCapacity;
    }

    /**
     * Compares the timestamp kept by updateTimestamp() with the limit converted to milliseconds,
     * with the product computed in long.
     */
    private boolean isDurationReached() {
        return config.currentTimeMs >= config.maxDurationSec * 1000L;
    }

    /**
     * Mixes in an offset domain of 0..65535. When both inputs lie below the midpoint, meaning both
     * are negative, the result is their product over 32768; otherwise it is 2(a+b) - ab/32768 -
     * 65536. Two silent inputs (32768 each) give 2*65536 - 32768 - 65536 = 32768, which is silence
     * again. Two full-scale inputs (65535 each) give 65536, which is clamped to 65535 so the
     * result is 32767 instead of wrapping. The long cast keeps 65535*65535 from overflowing int.
     */
    private static short mixSample(int sample1, int sample2) {
        sample1 = sample1 + 32768; //convert to unsigned
        sample2 = sample2 + 32768; //convert to unsigned
        int mixed;
        if (sample1 < 32768 && sample2 < 32768) {
            mixed = sample1 * sample2 / 32768;
        } else {
            mixed = (sample1 + sample2) * 2 - (int) ((long) sample1 * sample2 / 32768) - 65536;
        }
        if (mixed == 65536) {
            mixed = 65535;
        }
        return (short) (mixed - 32768); //convert back to signed
    }

    /**
     * Overwrites filePath with the bytes from the buffer's position to its limit in one channel
     * write; errors are printed, not thrown.
     */
    private void saveBuffer(ByteBuffer byteBuffer, String filePath) {
        Log.i(TAG, "saveByteBufferToPath:" + filePath);
        try {
            FileChannel rawAudioChannel = new FileOutputStream(filePath).getChannel();
            int written = rawAudioChannel.write(byteBuffer);
            rawAudioChannel.close();
            Log.i(TAG, "saveByteBufferToPath:written" + written);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interruption is swallowed, so the polling loops keep polling.
     */
    private void sleepMillis(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Derives the elapsed capture time from the bytes kept: two bytes per mono sample, times
     * config.msPerSample. With msPerSample 1/48, 96000 bytes give 48000 samples and 1000 ms. If
     * the value is non-zero and unchanged, only a warning is logged; either way currentTimeMs ends
     * equal to the computed duration.
     */
    private void updateTimestamp() {
        long durationMs = (long) ((totalBytesRead / 2) * config.msPerSample);
        boolean coldStart = config.currentTimeMs == 0;
        final boolean duplicate = config.currentTimeMs == durationMs;

        if (coldStart || !duplicate) {
            config.currentTimeMs = durationMs;
        } else {
            Log.w(TAG, "updateTimestamp() **duplicate(skip cond):" + duplicate + " coldStart(run cond):" + coldStart);
        }
    }

    /**
     * Setting the flag false lets run() keep what it reads, like resumeRecording() but without
     * waiting for the loop to react.
     */
    public void clearPause() {
        recordingEnabled.set(false);
    }

    /**
     * Raises the flag, then polls every 25 ms until run() has entered the paused state or the
     * thread has signalled its end, so after it returns no further audio is kept. The wait can
     * last up to one blocking read, because run() checks the flag only after each read returns.
     */
    public void pauseRecording() {
        Log.d(TAG, "recordPause()");
        this.pauseStartMillis = System.currentTimeMillis();
        recordingEnabled.set(true);
        while (true) {
            if (!paused && recordStatus != RecordStatus.SIGNAL_END) {
                Log.d(TAG, "recordPause():wait audio thread mIsStop");
                sleepMillis(25);
            } else {
                break;
            }
        }
    }

    /**
     * Mirror of pauseRecording(): it clears the flag and polls until run() has left the paused
     * state, adding up the paused time, or until the thread has ended.
     */
    public void resumeRecording() {
        Log.d(TAG, "recordResume()");
        recordingEnabled.set(false);
        while (true) {
            if (paused && recordStatus != RecordStatus.SIGNAL_END) {
                Log.d(TAG, "recordPause():wait audio thread alive");
                sleepMillis(25);
            } else {
                break;
            }
        }
    }

    /**
     * The loop in run() exits at its next condition check after the current read. Raising the flag
     * as well makes that last read be dropped, and SIGNAL_END releases callers polling in
     * pauseRecording(), resumeRecording() and waitForInit().
     */
    public void stopRecording() {

        Log.i(TAG, "audioThread:signalStop()");
        recordStatus = RecordStatus.SIGNAL_END;

        recordingEnabled.set(true);
    }

    /**
     * Spins until run() has started the hardware. It also returns if the recorder could not be
     * initialized.
     */
    public void waitForInit() {
        while (this.recordStatus.getValue() < RecordStatus.INIT_CALLED_HW_READY.getValue()
                && this.recordStatus != RecordStatus.SIGNAL_END) {
            sleepMillis(10);
        }
    }

    /**
     * Runs the capture loop until stopRecording() or the maximum duration, then finishes in order:
     * the FFmpeg end marker, the fade and rewrite of the file, the encoder stop, and the recorder
     * release.
     */
    @Override
    public void run() {
        Log.v(TAG, "run() - 0:threadId:" + Process.myTid());

        if (audioRecord == null) {
            Log.e(TAG, "mAudioRecord is null");
            return;
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        recordStatus = RecordStatus.INIT_CALLED;
        Log.v(TAG, "run() - 1 : mAudioRecord != null");

        /* Stop here if the recorder failed to initialize. */
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e(TAG, "mAudioRecord is not initialized");
            audioRecord.release();
            // SIGNAL_END here lets waitForInit() and the pause and resume waits return even though
            // capture never started.
            recordStatus = RecordStatus.SIGNAL_END;
            return;
        }

        audioRecord.startRecording();
        Log.v(TAG, "run() - 2 : this.mAudioRecord.getState() != 0");

        recordStatus = RecordStatus.INIT_CALLED_HW_READY;

        // Both counters restart so that timestamps and pause indexes are relative to this
        // recording.
        totalBytesRead = 0;
        config.currentTimeMs = 0;

        BufferedOutputStream bos = null;
        WritableByteChannel fileOutChannels = null;

        // In file mode, writes pass through a channel over a BufferedOutputStream; closing it
        // after the loop flushes everything before the file is read back.
        if (!onTheFlyRecording) {
            try {
                bos = new BufferedOutputStream(new FileOutputStream(config.audioPath));
                fileOutChannels = Channels.newChannel(bos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                audioRecord.stop();
                audioRecord.release();
                return;
            }
        }

        recordStatus = RecordStatus.RECORDING_IN_LOOP;
        int audioFailCnt = 0;

        // The timestamp is refreshed before each read, so it covers the samples kept so far, and
        // the loop ends once it reaches the limit.
        while (recordStatus != RecordStatus.SIGNAL_END && !isDurationReached()) {

            updateTimestamp();

            Log.d(TAG, "00:mAudioRecord.read:mBufferSizeInBytes:" + bufferSize + " ++++ ");
            // Blocks until data arrives; this read leaves the buffer's position untouched, which
            // is why every consumer below sets position and limit explicitly.
            lastReadCount = audioRecord.read(readBuffer, bufferSize);
            Log.d(TAG, "01:mAudioRecord.read:mBufferSizeInBytes: ---- ");

            final long time = config.baseTimestamp;
            // While the flag is set, the read data is dropped and totalBytesRead does not advance,
            // so the kept audio joins with no gap. The first paused iteration records the seam's
            // sample index.
            if (recordingEnabled.get()) {
                if (!paused) {
                    paused = true;
                    pausedPositionIndexes.add((int) (totalBytesRead / 2)); //convert byte to sample
                    Log.d(TAG, "audioPause:mPausedPositionIndexs.add:" + totalBytesRead + " stopDelay:" + (System.currentTimeMillis() - pauseStartMillis));
                }
            } else {
                // Leaving pause adds the wall-clock pause length that shifts hardware encoder
                // timestamps back.
                if (paused) {
                    paused = false;
                    resumeMillis = System.currentTimeMillis();
                    pausedDurationMillis += resumeMillis - pauseStartMillis;
                }

                if (lastReadCount > 0) {
                    try {
                        if (onTheFlyRecording) {
                            if (Constants.useHwEncoder) {
                                byte[] aacBuffer = new byte[lastReadCount];

                                readBuffer.position(0).limit(lastReadCount);
                                readBuffer.get(aacBuffer);
                                // Timestamp in nanoseconds with the accumulated pause
                                // (milliseconds times 1,000,000) removed, so encoded time stays
                                // continuous across pauses.
                                hwAacEncoder.offer(aacBuffer, (System.nanoTime() - pausedDurationMillis * 1000 * 1000));
                            } else {
                                // Only whole 2048-byte slices, each 1024 samples, are passed on; a
                                // 4096-byte read gives two.
                                for (int i = 0; i < lastReadCount / 2048; i++) {
                                    ShortBuffer aacBuffer = ((ByteBuffer) readBuffer.position((i + 0) * 2048).limit((i + 1) * 2048)).asShortBuffer();
                                    FFmpeg.recordSample(aacBuffer);
                                }
                            }
                        } else {
                            fileOutChannels.write((ByteBuffer) readBuffer.position(0).limit(lastReadCount));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "03:mmReadBytesAcc:" + totalBytesRead);
                    totalBytesRead += lastReadCount;

                } else {
                    // Empty or failed reads back off: 33 ms each for the first 99, then 1 s each,
                    // with a log line every 1000th. The loop still ends only on stop or duration.
                    audioFailCnt++;
                    if (audioFailCnt % 1000 == 0) {
                        Log.e(TAG, "read size 0 state:" + this.audioRecord.getState());
                    }
                    if (audioFailCnt < 100) {
                        sleepMillis(33);
                    } else {
                        Log.e(TAG, "audioFailCnt: " + audioFailCnt + " seems audio is broken... giving up... (sleep 1sec)");
                        sleepMillis(1000);
                    }
                }
            }
        }

        Log.i(TAG, "run() 4 - thread exit : \ncond1:" + (recordStatus !=
                RecordStatus.RECORDING_OFF) + " mRecStatus" + recordStatus + " \ncond3:" + (config.currentTimeMs < config.maxDurationSec * 1000L) + " " + config.currentTimeMs + "<" + config.maxDurationSec * 1000L + "\n"
                + "cond4:" + (audioFailCnt > 100) + " audioFailCnt:" + audioFailCnt + "\n");

        // Only the FFmpeg path gets the single -1 sample as its end marker; the hardware MP4 path
        // is stopped through stop instead.
        if (!Constants.useHwEncoder || !Constants.isMp4Format()) {
            // end-of-stream marker
            ShortBuffer EOSbuffer = ShortBuffer.allocate(1);
            EOSbuffer.put((short) -1);
            FFmpeg.recordSample(EOSbuffer);
        }

        // Set after the loop as well, so the pause and resume waits return once capture has ended.
        recordStatus = RecordStatus.SIGNAL_END;

        if (!onTheFlyRecording) {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reads back exactly the bytes kept, so the pause indexes line up with sample
            // positions in this buffer.
            ByteBuffer resultBuffer = readFileToBuffer(config.audioPath, (int) totalBytesRead);
            resultBuffer.position(0);

            // Evaluates to 6144 samples, the longest fade applied at any seam.
            final int fadeLong = (int) (48000 * 4 / 31.25F);

            ShortBuffer shortBuffer = resultBuffer.asShortBuffer();

            // Every pause seam is faded, the last one up to the end of the file. Short blocks fade
            // over a quarter of their length.
            for (int i = 0; i < pausedPositionIndexes.size(); i++) {
                Integer pauseIdx = pausedPositionIndexes.get(i);
                // A 4000-sample block gets a 1000-sample fade, and any block over 6144 samples
                // gets 6144.
                int lastBlockOffsetLength = i == pausedPositionIndexes.size() - 1 ? shortBuffer.limit() : pausedPositionIndexes.get(i + 1);
                int blockSize = lastBlockOffsetLength - pauseIdx;

                int fadeSamples = blockSize > fadeLong ? fadeLong : blockSize / 4;

                applyFade(pauseIdx, fadeSamples, shortBuffer, true);
            }

            // pauseIdx -1 fades in from sample 0 only, and limit - 1 fades out the tail only,
            // because applyFade skips indexes outside the buffer.
            applyFade(-1, fadeLong, shortBuffer, true);
            applyFade(shortBuffer.limit() - 1, fadeLong, shortBuffer, true);

            resultBuffer.position(0);
            // Rewinding to 0 makes saveBuffer() write the whole faded buffer over the original
            // file.
            saveBuffer(resultBuffer, config.audioPath);
        }

        // The encoder is stopped only after the loop, so no offer() follows the stop.
        if (Constants.useHwEncoder) {
            if (hwAacEncoder != null)
                hwAacEncoder.stop();
        }

        Log.i(TAG, "mAudioRecord.stop() & release() ++++ ");
        // A released AudioRecord cannot be used again, so each instance records once.
        audioRecord.stop();
        audioRecord.release();
        Log.i(TAG, "mAudioRecord.stop() & release() ---- ");
    }

}
