/*
 * Generates a babbling voice whose length follows the message. Syllables get fresh random
 * formants, bandwidths, pitch and timing, so repeated messages sound different. generate fills a
 * float buffer through synthesize and scales its peak to 0.6. It then converts the buffer to
 * 16-bit samples, runs 960-sample frames in order through one TelviVikDsp instance, and scales the
 * result to an 85% peak.
 */
package dev.telvivik;

import java.util.Random;

/**
 * Fallback voice: random vowel syllables shaped by two formant resonators, then run through
 * TelviVikDsp in SPAMTON mode.
 */
public final class SpamtonSpeech
{
    private static final int    SAMPLE_RATE = 48000;
    private static final int    FRAME_SIZE = 960;
    private static final Random RANDOM = new Random();
    /**
     * Pairs of first and second formant frequencies in Hz, one pair per vowel.
     */
    private static final float[][] VOWELS = {
        {650, 1150},
        {430, 1850},
        {300, 2250},
        {500, 900},
        {360, 760},
        {560, 2050}
    };

    private SpamtonSpeech() {}

    public static short[] generate(String message)
    {
        int length = message == null ? 0 : message.length();
        // 350 ms plus 65 ms per character, kept within 450 to 9000 ms; 10 characters give 1000 ms,
        // or 48000 samples.
        int durationMs = Math.max(450, Math.min(9000, 350 + length * 65));
        int samples = durationMs * SAMPLE_RATE / 1000;
        // An extra half second (24000 samples) after the voice stays silent during synthesis but
        // still goes through the DSP pass.
        float[] voice = new float[samples + SAMPLE_RATE / 2];
        synthesize(voice, samples);
        // A 0.6 peak keeps every value inside toPcm's range, so its clamp is not reached.
        normalize(voice, 0.6f);

        short[] pcm = new short[voice.length];
        for (int i = 0; i < voice.length; ++i)
        {
            pcm[i] = toPcm(voice[i]);
        }

        TelviVikDsp dsp = new TelviVikDsp();
        // Frames go through the same dsp instance in order, and the last frame may be shorter: 450
        // ms gives 45600 samples and a last frame of 480.
        for (int offset = 0; offset < pcm.length; offset += FRAME_SIZE)
        {
            int count = Math.min(FRAME_SIZE, pcm.length - offset);
            short[] frame = new short[count];
            System.arraycopy(pcm, offset, frame, 0, count);
            dsp.process(frame, TelviVikMode.SPAMTON);
            System.arraycopy(frame, 0, pcm, offset, count);
        }

        normalize(pcm, 0.85f);
        return pcm;
    }

    private static void synthesize(float[] output, int samples)
    {
        int position = 0;
        while (position < samples)
        {
            int vowelIndex = RANDOM.nextInt(VOWELS.length);
            // Each formant is scaled by a random factor from 0.92 to 1.08.
            float f1 = VOWELS[vowelIndex][0] * (0.92f + RANDOM.nextFloat() * 0.16f);
            float f2 = VOWELS[vowelIndex][1] * (0.92f + RANDOM.nextFloat() * 0.16f);
            // nextInt(76) gives 0 to 75, so a syllable lasts 55 to 130 ms. It is clipped to the
            // voiced length, so synthesis never writes into the silent tail.
            int syllableSamples = (55 + RANDOM.nextInt(76)) * SAMPLE_RATE / 1000;
            syllableSamples = Math.min(syllableSamples, samples - position);

            // The pitch starts between 135 and 215 Hz.
            float baseFrequency = 135f + RANDOM.nextFloat() * 80f;
            float formantGain = 0.08f;
            Resonator first = new Resonator();
            Resonator second = new Resonator();
            first.set(f1, 80f + RANDOM.nextFloat() * 80f);
            second.set(f2, 110f + RANDOM.nextFloat() * 110f);

            boolean consonant = RANDOM.nextFloat() < 0.6f;
            // About 60% of syllables start with a noise burst of 8 to 21 ms that fades linearly to
            // zero.
            int consonantSamples = (consonant ? 8 + RANDOM.nextInt(14) : 0) * SAMPLE_RATE / 1000;
            double phase = RANDOM.nextDouble();
            double vibratoPhase = RANDOM.nextDouble();
            for (int i = 0; i < syllableSamples; ++i)
            {
                float t = (float) i / syllableSamples;
                // The pitch falls by up to 10% across the syllable and wobbles by 1.8% at 4.5 Hz.
                float frequency = baseFrequency * (1f - 0.10f * t);
                frequency *= 1f + 0.018f * (float) Math.sin(vibratoPhase * Math.PI * 2.0);
                vibratoPhase += 4.5 / SAMPLE_RATE;
                phase += frequency / SAMPLE_RATE;
                // Keeps phase in [0, 1), so the sawtooth below spans -1 to 1.
                if (phase >= 1.0)
                {
                    phase -= 1.0;
                }

                // Sawtooth glottal source with a little noise, shaped by two formant resonators.
                float source = (float) (2.0 * phase - 1.0);
                source += (RANDOM.nextFloat() * 2f - 1f) * 0.015f;
                float sample = (first.process(source) * 0.65f + second.process(source) * 0.45f + source * 0.05f) * formantGain;
                if (i < consonantSamples)
                {
                    float consonantEnvelope = 1f - (float) i / Math.max(1, consonantSamples);
                    sample += (RANDOM.nextFloat() * 2f - 1f) * 0.12f * consonantEnvelope;
                }

                float envelope = 1f;
                // A 10 ms (480-sample) fade-in and a 20 ms (960-sample) fade-out; in a syllable
                // under 30 ms, the fade-in wins where the two overlap.
                int attack = 10 * SAMPLE_RATE / 1000;
                int release = 20 * SAMPLE_RATE / 1000;
                if (i < attack)
                {
                    envelope = (float) i / attack;
                }
                else if (i > syllableSamples - release)
                {
                    envelope = (float) (syllableSamples - i) / release;
                }
                // Adds into the zeroed buffer; syllables never overlap because position only moves
                // forward.
                output[position + i] += sample * Math.max(0f, envelope);
            }

            position += syllableSamples;
            // About one syllable in four is followed by a pause of 0 to 29 ms, which can push
            // position past the voiced length and end the loop.
            if (RANDOM.nextFloat() < 0.25f)
            {
                position += RANDOM.nextInt(30) * SAMPLE_RATE / 1000;
            }
        }
    }

    private static void normalize(float[] samples, float targetPeak)
    {
        float peak = 0f;
        for (float sample : samples)
        {
            peak = Math.max(peak, Math.abs(sample));
        }
        // Near-silent input is left unchanged rather than amplified.
        if (peak < 1e-6f)
        {
            return;
        }

        float gain = targetPeak / peak;
        for (int i = 0; i < samples.length; ++i)
        {
            samples[i] *= gain;
        }
    }

    private static void normalize(short[] samples, float targetPeak)
    {
        int peak = 0;
        for (short sample : samples)
        {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (peak == 0)
        {
            return;
        }

        // Same peak scaling as the float version but in 16-bit units, rounded and then clamped.
        float gain = targetPeak * Short.MAX_VALUE / peak;
        for (int i = 0; i < samples.length; ++i)
        {
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
        }
    }

    private static short toPcm(float sample)
    {
        // Limited to [-1, 1] before scaling to 16 bits.
        if (sample > 1f)
        {
            sample = 1f;
        }
        else if (sample < -1f)
        {
            sample = -1f;
        }
        return (short) Math.round(sample * Short.MAX_VALUE);
    }

    // Two-pole resonant filter used to shape a formant.
    private static final class Resonator
    {
        /**
         * b1 and b2 are the feedback coefficients; y1 and y2 are the previous two outputs.
         */
        private float b1;
        private float b2;
        private float y1;
        private float y2;

        void set(float frequency, float bandwidth)
        {
            // The pole radius comes from the bandwidth: 100 Hz gives r of about 0.9935, and any
            // positive bandwidth keeps r below 1, so the ringing decays. w is the centre frequency
            // in radians per sample.
            float r = (float) Math.exp(-Math.PI * bandwidth / SAMPLE_RATE);
            float w = 2f * (float) Math.PI * frequency / SAMPLE_RATE;
            this.b1 = 2f * r * (float) Math.cos(w);
            this.b2 = -r * r;
            // Clears the history, so a reused resonator starts from silence.
            this.y1 = 0f;
            this.y2 = 0f;
        }

        float process(float input)
        {
            // y[n] = x[n] + 2r·cos(w)·y[n-1] − r²·y[n-2]. The output is not gain-normalized, and
            // synthesize scales it by formantGain.
            float output = input + b1 * y1 + b2 * y2;
            y2 = y1;
            y1 = output;
            return output;
        }
    }
}
