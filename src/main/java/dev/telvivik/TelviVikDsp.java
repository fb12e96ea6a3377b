package dev.telvivik;

import java.util.Arrays;
import java.util.Random;

/**
 * Rewrites 48 kHz mono 16-bit frames in place for each microphone mode. One instance keeps its
 * filter memories, delay lines, hold counters, oscillator phases and random source from call to
 * call, so consecutive frames join without clicks; a change of mode starts that mode afresh.
 */
public final class TelviVikDsp {
    private static final int SAMPLE_RATE = 48000;
    /**
     * The pitch shifter reads two heads 1024 samples apart across a 2048-sample (43 ms) window;
     * the echo line holds one second.
     */
    private static final int PITCH_WINDOW = 2048;
    /**
     * read adds PITCH_SIZE before the modulo, so this must exceed the largest delay, just under
     * PITCH_WINDOW, to keep the position positive.
     */
    private static final int PITCH_SIZE = 4096;
    private static final int ECHO_SIZE = SAMPLE_RATE;
    /**
     * For 300 Hz: 1 - exp(-2π·300/48000) ≈ 0.0385; for 3400 Hz it is about 0.359.
     */
    private static final float HIGH_PASS = onePole(300f);
    private static final float LOW_PASS = onePole(3400f);

    private final Random random = new Random();
    private final float[] pitchLine = new float[PITCH_SIZE];
    private final float[] echoLine = new float[ECHO_SIZE];
    private TelviVikMode current = TelviVikMode.NORMAL;
    private int pitchWrite;
    private float pitchDelay;
    private int echoPosition;
    private float lowBand;
    private float lowPassed;
    private float lowPassedTwice;
    private float held;
    private int holdCount;
    private int dropout;
    private double ringPhase;

    public void process(short[] audio, TelviVikMode mode) {
        // Clears every memory on a mode change, so no echo or held sample of the last mode leaks
        // into the new one. Leaving NORMAL also starts clean.
        if (mode != current) {
            reset();
            current = mode;
        }
        // NORMAL leaves the samples untouched, bit for bit.
        if (mode == TelviVikMode.NORMAL) {
            return;
        }

        for (int i = 0; i < audio.length; i++) {
            float x = audio[i] / 32768f;
            float y = switch (mode) {
                case BAD -> bad(x);
                case TERRIBLE -> terrible(x);
                case SPAMTON -> spamton(x);
                default -> bill(x);
            };
            // Clamped before the cast: y = 1 rounds to 32768, which would wrap to -32768.
            audio[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768f)));
        }
    }

    /**
     * Telephone band (a 300 Hz high-pass and two 3400 Hz low-pass poles), 8-bit steps and a faint
     * hiss.
     */
    private float bad(float x) {
        // lowBand follows the content under 300 Hz; taking it away leaves the high-passed band.
        lowBand += HIGH_PASS * (x - lowBand);
        float band = x - lowBand;
        lowPassed += LOW_PASS * (band - lowPassed);
        lowPassedTwice += LOW_PASS * (lowPassed - lowPassedTwice);
        float hiss = (random.nextFloat() * 2f - 1f) * 0.003f;
        // 128 levels per unit gives 256 steps over -1..1. The hiss is at most ±0.003, about ±98 in
        // 16-bit.
        return quantize(lowPassedTwice * 1.4f, 128f) + hiss;
    }

    /**
     * Sample-and-hold at 4 kHz with no anti-alias filter, overdrive into a hard clip, 4-bit steps,
     * random crackle and short dropouts.
     */
    private float terrible(float x) {
        // Takes a new sample every 12, so 48000 / 12 = 4000 Hz.
        if (holdCount <= 0) {
            held = x;
            holdCount = 12;
        }
        holdCount--;
        // A drive of 5 clips any held value above 0.12. After the 8-level step below, the output
        // is one of -5/8..5/8.
        float y = Math.max(-0.6f, Math.min(0.6f, held * 5f));
        y = quantize(y, 8f);
        // Crackle on about 0.2% of samples, up to ±0.7.
        if (random.nextFloat() < 0.002f) {
            y += (random.nextFloat() * 2f - 1f) * 0.7f;
        }
        // About two dropouts a second, each 10 to 60 ms of silence.
        if (dropout <= 0 && random.nextFloat() < 0.00004f) {
            // nextInt(51) gives 0..50, so 480 to 2880 samples.
            dropout = (10 + random.nextInt(51)) * SAMPLE_RATE / 1000;
        }
        // Hold and crackle keep running during a dropout; only the output is silenced.
        if (dropout > 0) {
            dropout--;
            return 0f;
        }
        return y;
    }

    /**
     * Pitch up by a third, ring-modulated at 180 Hz for a metallic edge, crushed to 5 bits and fed
     * through a 90 ms echo.
     */
    private float spamton(float x) {
        float y = shift(x, 1.35f);
        ringPhase += 180.0 / SAMPLE_RATE;
        if (ringPhase >= 1.0) {
            ringPhase -= 1.0;
        }
        // Half dry plus 0.8 of the ring product, so the gain swings between -0.3 and 1.3.
        y = y * 0.5f + y * 0.8f * (float) Math.sin(2.0 * Math.PI * ringPhase);
        y = quantize(y, 16f);
        // 90 ms is 4320 samples; feedback 0.35 lets each repeat fall to about a third.
        return echo(y, 90 * SAMPLE_RATE / 1000, 0.35f, 0.45f);
    }

    /**
     * Pitch up by half, soft tanh distortion and a 320 ms echo with strong feedback that rings on
     * for seconds.
     */
    private float bill(float x) {
        float y = shift(x, 1.5f);
        // Divided by tanh(3) so a full-scale input maps to ±1 before the 0.7.
        y = (float) (Math.tanh(y * 3f) / Math.tanh(3.0)) * 0.7f;
        // 320 ms is 15360 samples; any delay must stay within ECHO_SIZE.
        return echo(y, 320 * SAMPLE_RATE / 1000, 0.55f, 0.6f);
    }

    /**
     * Delay-line pitch shifter: two read heads sweep the window faster than it is written, each
     * faded by a sine so the pair keeps a steady level.
     */
    private float shift(float x, float ratio) {
        pitchLine[pitchWrite] = x;
        // The delay shrinks by ratio - 1 per sample, e.g. 0.5 for 1.5, so it crosses the window in
        // 4096 samples and wraps.
        pitchDelay -= ratio - 1f;
        if (pitchDelay < 0f) {
            pitchDelay += PITCH_WINDOW;
        }
        // The second head trails by half a window. Each sine gain is zero at 0 and at
        // PITCH_WINDOW, where that head jumps, so the wrap makes no click.
        float other = pitchDelay + PITCH_WINDOW / 2f;
        if (other >= PITCH_WINDOW) {
            other -= PITCH_WINDOW;
        }
        float y = read(pitchDelay) * (float) Math.sin(Math.PI * pitchDelay / PITCH_WINDOW)
                + read(other) * (float) Math.sin(Math.PI * other / PITCH_WINDOW);
        // Advanced after the reads, so delay 0 is the sample just written.
        pitchWrite = (pitchWrite + 1) % PITCH_SIZE;
        return y;
    }

    private float read(float delay) {
        float position = pitchWrite - delay + PITCH_SIZE;
        int index = (int) position;
        float fraction = position - index;
        float a = pitchLine[index % PITCH_SIZE];
        float b = pitchLine[(index + 1) % PITCH_SIZE];
        return a + (b - a) * fraction;
    }

    private float echo(float x, int delay, float feedback, float mix) {
        // Read before the write. A delay above ECHO_SIZE would make the index negative.
        float delayed = echoLine[(echoPosition - delay + ECHO_SIZE) % ECHO_SIZE];
        // Feedback under 1 makes each pass quieter, so the tail dies away.
        echoLine[echoPosition] = x + delayed * feedback;
        echoPosition = (echoPosition + 1) % ECHO_SIZE;
        return x + delayed * mix;
    }

    private static float onePole(float cutoff) {
        return 1f - (float) Math.exp(-2.0 * Math.PI * cutoff / SAMPLE_RATE);
    }

    private static float quantize(float x, float levels) {
        // levels is steps per unit, e.g. 16 gives steps of 1/16.
        return Math.round(x * levels) / levels;
    }

    private void reset() {
        Arrays.fill(pitchLine, 0f);
        Arrays.fill(echoLine, 0f);
        pitchWrite = 0;
        pitchDelay = 0f;
        echoPosition = 0;
        lowBand = 0f;
        lowPassed = 0f;
        lowPassedTwice = 0f;
        held = 0f;
        holdCount = 0;
        dropout = 0;
        ringPhase = 0.0;
    }
}
