/*
 * Copies microphone frames into a bounded queue that one daemon thread drains; that thread scales
 * each 16-bit mono frame to 60% gain and writes it as little-endian bytes to a local 48 kHz audio
 * line. offer does nothing while monitoring is off in TelviVikState or after the line has failed.
 * Call init to start the playback thread; until then, queued frames are never played.
 */
package dev.telvivik;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Plays captured microphone frames back locally without sending audio to the network. */
public final class MicMonitor {
    private static final int QUEUE_SIZE = 8;
    private static final float GAIN = 0.60F;
    private static final BlockingQueue<short[]> QUEUE = new ArrayBlockingQueue<>(QUEUE_SIZE);
    /**
     * Volatile because the playback thread clears it while offer reads it from other threads; once
     * false, it never becomes true again.
     */
    private static volatile boolean available = true;
    private static boolean initialized;

    private MicMonitor() {}

    public static void init() {
        if (initialized) return;
        // Set before the thread starts, so a later init call returns early instead of opening a
        // second line.
        initialized = true;
        Thread thread = new Thread(MicMonitor::playbackLoop, "Mic-Quality-Monitor");
        thread.setDaemon(true);
        thread.start();
    }

    public static void offer(short[] frame) {
        if (!TelviVikState.isMicMonitorEnabled() || !available || frame == null || frame.length == 0) return;
        // The frame is copied so the caller can reuse its buffer while this copy waits in the
        // queue.
        short[] copy = new short[frame.length];
        System.arraycopy(frame, 0, copy, 0, frame.length);
        // Drop the oldest frame when the queue is full.
        if (!QUEUE.offer(copy)) {
            // Evicting the head keeps at most 8 frames buffered, so playback lag stays bounded
            // instead of growing.
            QUEUE.poll();
            QUEUE.offer(copy);
        }
    }

    public static void clear() { QUEUE.clear(); }

    public static boolean isAvailable() { return available; }

    private static void playbackLoop() {
        AudioFormat format = new AudioFormat(48_000F, 16, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            while (true) {
                // take blocks until a frame arrives, so the loop idles without spinning.
                short[] frame = QUEUE.take();
                byte[] bytes = toBytes(frame);
                line.write(bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
            available = false;
            TelviVikMod.LOGGER.warn("Local microphone monitoring is unavailable", exception);
        }
    }

    private static byte[] toBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Example: 20000 × 0.60 = 12000; the clamp keeps any result inside the short range
            // before the narrowing cast.
            int scaled = Math.round(samples[i] * GAIN);
            short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            // The low byte comes first to match the little-endian (false) flag of the format built
            // in playbackLoop.
            bytes[2 * i] = (byte) (sample & 0xff);
            bytes[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return bytes;
    }
}
