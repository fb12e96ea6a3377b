/*
 * Builds a voice line for a message out of recorded WAV clips bundled as resources. On first use
 * the clips are decoded once to 48 kHz, 16-bit mono samples, each normalized to a 90% peak, and
 * then cached. build derives a target length from the message length. It returns either the single
 * clip closest to that target or a random chain of clips with short silent gaps, capped at nine
 * seconds.
 */
package dev.telvivik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class SpamtonSounds
{
    private static final int    SAMPLE_RATE = 48000;
    /**
     * 5760 samples, or 120 ms of silence between chained clips.
     */
    private static final int    GAP_SAMPLES = 120 * SAMPLE_RATE / 1000;
    /**
     * 432000 samples, or nine seconds.
     */
    private static final int    MAX_SAMPLES = 9 * SAMPLE_RATE;
    private static final Random RANDOM = new Random();
    private static final String[] FILES = {
        "hey_every.wav",
        "nows_your_chance.wav",
        "big_shot.wav",
        "laugh.wav",
        "short_laugh.wav",
        "talking.wav",
        "voice_line.wav",
        "a_real_boy.wav",
        "strings.wav"
    };

    /**
     * Volatile so the double-checked lazy load in clips() publishes the finished list; an empty
     * list is cached too, and build then always returns null.
     */
    private static volatile List<short[]> clips;

    private SpamtonSounds() {}

    public static short[] build(String message)
    {
        List<short[]> pool = clips();
        if (pool.isEmpty())
        {
            return null;
        }

        int length = message == null ? 0 : message.length();
        // 450 ms plus 60 ms per character, kept within 600 to 9000 ms. Example: 10 characters give
        // 1050 ms, or 50400 samples; an empty message gives 600 ms.
        int targetMs = Math.max(600, Math.min(9000, 450 + length * 60));
        int targetSamples = targetMs * SAMPLE_RATE / 1000;

        List<short[]> sorted = new ArrayList<>(pool);
        sorted.sort(Comparator.comparingInt(clip -> Math.abs(clip.length - targetSamples)));
        short[] closest = sorted.get(0);
        // The closest clip is used alone if it reaches 70% of the target, so a 50400-sample target
        // needs at least 35280 samples. It is cloned, so callers never get the cached array.
        if (closest.length >= targetSamples * 7 / 10)
        {
            return closest.clone();
        }

        // No single clip is long enough, so chain random clips separated by short gaps.
        List<short[]> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, RANDOM);
        List<short[]> chosen = new ArrayList<>();
        int total = 0;
        int attempts = 0;
        // Stops once 90% of the target is reached, the nine-second cap is hit, or 24 draws have
        // been made, and clips may repeat. Each accepted clip adds its length plus one gap to
        // total, so the output ends with one gap of silence.
        while (total < targetSamples * 9 / 10 && total < MAX_SAMPLES && attempts < 24)
        {
            ++attempts;
            short[] candidate = shuffled.get(RANDOM.nextInt(shuffled.size()));
            int remaining = targetSamples - total;
            // The first draw is always accepted; later clips may exceed the remaining length by at
            // most 30%.
            if (chosen.isEmpty() || candidate.length <= remaining * 13 / 10)
            {
                chosen.add(candidate);
                total += GAP_SAMPLES + candidate.length;
            }
        }

        if (chosen.isEmpty())
        {
            chosen.add(closest);
            total = closest.length;
        }

        int outputLength = Math.min(MAX_SAMPLES, total);
        short[] output = new short[outputLength];
        int offset = 0;
        for (int i = 0; i < chosen.size() && offset < outputLength; ++i)
        {
            short[] clip = chosen.get(i);
            // The cap can cut the last clip short.
            int count = Math.min(clip.length, outputLength - offset);
            System.arraycopy(clip, 0, output, offset, count);
            offset += count;
            if (i < chosen.size() - 1 && offset < outputLength)
            {
                // Gaps stay as the zeros the new array started with.
                offset = Math.min(outputLength, offset + GAP_SAMPLES);
            }
        }

        return output;
    }

    public static List<short[]> clips()
    {
        List<short[]> result = clips;
        if (result == null)
        {
            synchronized (SpamtonSounds.class)
            {
                result = clips;
                if (result == null)
                {
                    result = load();
                    clips = result;
                }
            }
        }
        return result;
    }

    private static List<short[]> load()
    {
        List<short[]> result = new ArrayList<>();
        AudioFormat targetFormat = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        for (String file : FILES)
        {
            String path = "/assets/telvivik/spamton/" + file;
            // A missing or unreadable file is logged and skipped, so the pool can hold fewer clips
            // than FILES lists.
            try (InputStream input = SpamtonSounds.class.getResourceAsStream(path))
            {
                if (input == null)
                {
                    TelviVikMod.LOGGER.warn("Missing Spamton sound {}", path);
                    continue;
                }

                // Buffered into a ByteArrayInputStream, which supports mark and reset, which
                // AudioSystem may need while probing the file format.
                byte[] fileBytes = input.readAllBytes();
                try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(fileBytes)))
                {
                    AudioInputStream pcm = stream;
                    if (!matches(stream.getFormat(), targetFormat))
                    {
                        // Converted through AudioSystem when the sample rate, channel count,
                        // sample size or byte order differs.
                        pcm = AudioSystem.getAudioInputStream(targetFormat, stream);
                    }

                    byte[] bytes = pcm.readAllBytes();
                    short[] samples = new short[bytes.length / 2];
                    for (int i = 0; i < samples.length; ++i)
                    {
                        // Little-endian: the low byte is masked to 0..255 and the high byte keeps
                        // its sign, so bytes 00 then FF give -256.
                        samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                    }
                    normalize(samples, 0.9f);
                    result.add(samples);
                }
            }
            catch (Exception exception)
            {
                TelviVikMod.LOGGER.warn("Failed to load Spamton sound {}", path, exception);
            }
        }

        TelviVikMod.LOGGER.info("Loaded {} Spamton voice clips", result.size());
        return result;
    }

    private static boolean matches(AudioFormat format, AudioFormat target)
    {
        return Math.abs(format.getSampleRate() - target.getSampleRate()) < 1.0f &&
               format.getChannels() == target.getChannels() &&
               format.getSampleSizeInBits() == target.getSampleSizeInBits() &&
               format.isBigEndian() == target.isBigEndian();
    }

    private static void normalize(short[] samples, float targetPeak)
    {
        int peak = 0;
        for (short sample : samples)
        {
            peak = Math.max(peak, Math.abs(sample));
        }
        // Silent clips are left as they are, which avoids dividing by zero.
        if (peak == 0)
        {
            return;
        }

        // Example: a peak of 16384 with a target of 0.9 gives a gain of about 1.8, which lifts the
        // peak to 29490.
        float gain = targetPeak * Short.MAX_VALUE / peak;
        for (int i = 0; i < samples.length; ++i)
        {
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
        }
    }
}
