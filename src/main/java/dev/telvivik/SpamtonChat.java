/*
 * Turns outgoing chat messages into generated audio, which is merged into the voice chat
 * microphone stream and also played on the local speakers. speak passes each message to a single
 * generator thread. That thread builds samples from SpamtonSounds, falling back to SpamtonSpeech,
 * and appends the same array to the voice chat queue and the local playback queue.
 * onMergeClientSound cuts 960-sample frames from the voice chat queue, while a daemon thread
 * writes the local queue to a sound line. The voice chat state is captured when speech starts, and
 * a scheduled check restores it once the estimated end time has passed; clearAll ends everything
 * at once.
 */
package dev.telvivik;

import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class SpamtonChat
{
    /**
     * 960 samples is 20 ms at the 48 kHz rate used throughout; a final partial frame is
     * zero-padded to this size.
     */
    private static final int    FRAME_SIZE = 960;
    /**
     * Applied only to local playback in toBytes; audio merged into voice chat is not scaled.
     */
    private static final float  LOCAL_GAIN = 0.9f;
    /**
     * SVC_LOCK guards SVC_QUEUE, svcCurrent and svcPosition. STATE_LOCK guards the saved state,
     * both end times and restoreFuture. No method holds both locks at once.
     */
    private static final Object SVC_LOCK = new Object();
    private static final Object STATE_LOCK = new Object();
    /**
     * Utterances waiting to be cut into voice chat frames; the same arrays go to LOCAL_QUEUE, and
     * both consumers only read them.
     */
    private static final ArrayDeque<short[]> SVC_QUEUE = new ArrayDeque<>();
    /**
     * Filled only while localPlaybackAvailable is true, so it stops receiving audio once its
     * consumer thread has exited.
     */
    private static final BlockingQueue<short[]> LOCAL_QUEUE = new LinkedBlockingQueue<>();
    /**
     * One thread builds utterances one at a time, so they are queued in the order speak was
     * called.
     */
    private static final ExecutorService GENERATOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Spamton-Chat-Synth");
        t.setDaemon(true);
        return t;
    });
    /**
     * Only schedules restore checks; the check itself runs on the client thread through
     * Minecraft.execute.
     */
    private static final ScheduledExecutorService RESTORER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Spamton-Chat-Restore");
        t.setDaemon(true);
        return t;
    });

    /**
     * Utterance currently being cut into frames, and the index of its next unsent sample.
     */
    private static short[] svcCurrent;
    private static int     svcPosition;
    /**
     * Set to false when the playback line fails, and nothing sets it back to true.
     */
    private static volatile boolean localPlaybackAvailable = true;
    /**
     * Last frame merged into voice chat, or null if the latest merge event had nothing to send.
     */
    private static volatile short[] injectedFrame;
    private static boolean initialized;
    /**
     * Non-null while a speech session is active; restoreIfDone and clearAll restore it and set it
     * back to null, so each capture is restored at most once.
     */
    private static VoiceChatControl.State savedVoiceState;
    /**
     * Wall-clock milliseconds: queueEndTime is when the queued audio should finish, and
     * speechEndTime is when the restore may run.
     */
    private static long queueEndTime;
    private static long speechEndTime;
    private static ScheduledFuture<?> restoreFuture;

    private SpamtonChat() {}

    public static void init()
    {
        // Prevents the handlers from being registered twice and a second playback thread from
        // starting on repeated calls.
        if (initialized)
        {
            return;
        }

        initialized = true;
        ClientSendMessageEvents.CHAT.register(SpamtonChat::onChatMessage);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> clearAll());
        startPlaybackThread();
        TelviVikMod.LOGGER.info("Spamton chat voice control available: {}", VoiceChatControl.isAvailable());
    }

    private static void onChatMessage(String message)
    {
        // Messages that are null or blank, or are sent while the mode is off, produce no audio.
        if (!TelviVikState.isSpamtonChatEnabled() || message == null || message.isBlank())
        {
            return;
        }

        speak(message);
    }

    public static void speak(String message)
    {
        // Runs on the calling thread before generation, so voice chat is prepared and a restore
        // deadline exists while the audio is still being built.
        beginSpeech();
        GENERATOR.submit(() -> {
            // A null or empty result from the clip builder falls back to the synthesized voice; if
            // that also yields nothing, the message is dropped.
            short[] audio = SpamtonSounds.build(message);
            if (audio == null || audio.length == 0)
            {
                audio = SpamtonSpeech.generate(message);
            }
            if (audio == null || audio.length == 0)
            {
                return;
            }

            synchronized (SVC_LOCK)
            {
                SVC_QUEUE.addLast(audio);
            }
            if (localPlaybackAvailable)
            {
                LOCAL_QUEUE.offer(audio);
            }
            // Pushes the restore deadline out by the real length of this utterance, which is only
            // known now.
            extendSpeech(audio.length);
        });
    }

    public static void onMergeClientSound(MergeClientSoundEvent event)
    {
        // While the mode is off, the queue is not advanced and injectedFrame keeps its previous
        // value.
        if (!TelviVikState.isSpamtonChatEnabled())
        {
            return;
        }

        short[] frame = nextFrame();
        if (frame != null)
        {
            event.mergeAudio(frame);
            // Kept so that consumeInjectedFrame can hand this same frame to another caller.
            injectedFrame = frame;
        }
        else
        {
            injectedFrame = null;
        }
    }

    public static short[] consumeInjectedFrame()
    {
        // Reads and clears the frame, so each merged frame is returned at most once.
        short[] frame = injectedFrame;
        injectedFrame = null;
        return frame;
    }

    public static void onSpamtonChatToggled(boolean enabled)
    {
        // Only disabling has an effect: it drops queued audio and restores voice chat immediately.
        if (!enabled)
        {
            clearAll();
        }
    }

    public static void showState(boolean enabled)
    {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null)
        {
            client.player.sendOverlayMessage(Component.translatable(enabled ? "message.spamtonmode.enabled" : "message.spamtonmode.disabled"));
        }
    }

    private static void beginSpeech()
    {
        synchronized (STATE_LOCK)
        {
            // Capture happens once per session, and later messages only move the deadline. If
            // capture returns null, nothing is saved, no restore is scheduled and extendSpeech
            // does nothing.
            if (savedVoiceState == null)
            {
                VoiceChatControl.State state = VoiceChatControl.capture();
                if (state != null)
                {
                    savedVoiceState = state;
                    VoiceChatControl.begin();
                }
            }

            if (savedVoiceState != null)
            {
                // Keeps the session open for at least two seconds from now, covering generation
                // time until extendSpeech sets the real end.
                speechEndTime = Math.max(speechEndTime, System.currentTimeMillis() + 2000L);
                scheduleRestoreLocked();
            }
        }
    }

    private static void extendSpeech(int samples)
    {
        // Converts the 48 kHz sample count to milliseconds, with a minimum of 200: 48000 samples
        // give 1000 ms, and 4800 samples give 100 ms, which is raised to 200.
        long durationMs = Math.max(200L, samples * 1000L / 48000L);
        synchronized (STATE_LOCK)
        {
            if (savedVoiceState == null)
            {
                return;
            }

            // Queued utterances play back to back, so each one pushes the end time further out.
            long now = System.currentTimeMillis();
            // Example: with now at 10000, queueEndTime at 0 and a 1000 ms utterance, queueEndTime
            // becomes 11150 and speechEndTime 11950. A second 1000 ms utterance right after gives
            // 12300 and 13100.
            queueEndTime = Math.max(queueEndTime, now) + durationMs + 150L;
            speechEndTime = queueEndTime + 800L;
            scheduleRestoreLocked();
        }
    }

    /**
     * The caller must hold STATE_LOCK. Replaces any pending restore with one due at speechEndTime;
     * cancel(false) does not interrupt a task that is already running, and restoreIfDone rechecks
     * the deadline in any case.
     */
    private static void scheduleRestoreLocked()
    {
        if (restoreFuture != null)
        {
            restoreFuture.cancel(false);
        }

        // A deadline already in the past gives a zero delay.
        long delay = Math.max(0L, speechEndTime - System.currentTimeMillis());
        restoreFuture = RESTORER.schedule(() -> {
            Minecraft.getInstance().execute(SpamtonChat::restoreIfDone);
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static void restoreIfDone()
    {
        synchronized (STATE_LOCK)
        {
            long now = System.currentTimeMillis();
            // The deadline may have moved after this task was scheduled, so an early run only
            // reschedules for the new time.
            if (now < speechEndTime)
            {
                scheduleRestoreLocked();
                return;
            }

            if (savedVoiceState != null)
            {
                VoiceChatControl.restore(savedVoiceState);
                savedVoiceState = null;
            }
            queueEndTime = 0L;
            speechEndTime = 0L;
            restoreFuture = null;
            injectedFrame = null;
        }

        // Leftover voice chat audio is dropped when the session ends. This lock is taken after
        // STATE_LOCK is released, so the two locks are never nested; LOCAL_QUEUE is not touched.
        synchronized (SVC_LOCK)
        {
            SVC_QUEUE.clear();
            svcCurrent = null;
            svcPosition = 0;
        }
    }

    /**
     * Called on disconnect, on client shutdown and when the mode is disabled. Unlike
     * restoreIfDone, it ignores the deadline and also empties the local playback queue.
     */
    private static void clearAll()
    {
        synchronized (SVC_LOCK)
        {
            SVC_QUEUE.clear();
            svcCurrent = null;
            svcPosition = 0;
        }
        // Audio already written to the sound line keeps playing, and an utterance still being
        // generated is queued after this call.
        LOCAL_QUEUE.clear();

        synchronized (STATE_LOCK)
        {
            if (restoreFuture != null)
            {
                restoreFuture.cancel(false);
                restoreFuture = null;
            }
            if (savedVoiceState != null)
            {
                VoiceChatControl.restore(savedVoiceState);
                savedVoiceState = null;
            }
            queueEndTime = 0L;
            speechEndTime = 0L;
            injectedFrame = null;
        }
    }

    private static short[] nextFrame()
    {
        synchronized (SVC_LOCK)
        {
            // Advance to the next queued utterance once the current one is used up.
            while (svcCurrent == null || svcPosition >= svcCurrent.length)
            {
                svcCurrent = SVC_QUEUE.pollFirst();
                svcPosition = 0;
                if (svcCurrent == null)
                {
                    return null;
                }
            }

            short[] frame = new short[FRAME_SIZE];
            // Example: a 2000-sample utterance yields frames holding 960, 960 and 80 real samples,
            // with the last one padded by 880 zeros.
            int count = Math.min(FRAME_SIZE, svcCurrent.length - svcPosition);
            System.arraycopy(svcCurrent, svcPosition, frame, 0, count);
            svcPosition += count;
            return frame;
        }
    }

    private static void startPlaybackThread()
    {
        Thread thread = new Thread(SpamtonChat::playbackLoop, "Spamton-Chat-Audio");
        thread.setDaemon(true);
        thread.start();
    }

    private static void playbackLoop()
    {
        // 48 kHz, 16-bit, mono, signed, little-endian, which matches the byte layout produced by
        // toBytes.
        AudioFormat format = new AudioFormat(48000.0f, 16, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format))
        {
            line.open(format);
            line.start();
            while (true)
            {
                // take blocks until an utterance arrives, and write blocks until the line has
                // buffered it, so utterances play back to back in queue order.
                short[] utterance = LOCAL_QUEUE.take();
                byte[] bytes = toBytes(utterance);
                line.write(bytes, 0, bytes.length);
            }
        }
        catch (Exception exception)
        {
            localPlaybackAvailable = false;
            TelviVikMod.LOGGER.warn("Local Spamton chat playback is unavailable", exception);
        }
    }

    private static byte[] toBytes(short[] samples)
    {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; ++i)
        {
            // Scales by LOCAL_GAIN, rounds, clamps to 16 bits and stores the low byte first.
            // Example: 1000 becomes 900, hex 0384, stored as bytes 84 then 03.
            short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * LOCAL_GAIN)));
            bytes[2 * i] = (byte) (sample & 0xff);
            bytes[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return bytes;
    }
}
