/*
 * Feeds synthetic tones through TelviVikDsp in 960-sample frames and measures each mode. NORMAL
 * must pass unchanged, BAD must favour 1 kHz over 60 Hz and 12 kHz and hiss faintly on silence,
 * TERRIBLE must boost and drop out, and BILL must raise the pitch by half. The echo modes must
 * ring and then reset on a mode change. run reuses one instance across frames, so filter and delay
 * state carries over between frames.
 */
package dev.telvivik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules each mode of TelviVikDsp rests on, measured on tones fed in 960-sample frames. */
class TelviVikDspTest {
    /** Runs the signal through one instance frame by frame, the last frame shorter, as SpamtonSpeech does. */
    private static short[] run(TelviVikDsp dsp, TelviVikMode mode, short[] input) {
        // process rewrites its argument, so each frame is a copy that is written back afterwards,
        // and the clone keeps the caller's array intact.
        short[] output = input.clone();
        // For 48,500 samples, as in the NORMAL test, the last frame holds 500 samples.
        for (int offset = 0; offset < output.length; offset += 960) {
            short[] frame = java.util.Arrays.copyOfRange(output, offset, Math.min(output.length, offset + 960));
            dsp.process(frame, mode);
            System.arraycopy(frame, 0, output, offset, frame.length);
        }
        return output;
    }

    private static double rms(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    private static short[] withSilence(short[] voice, int silence) {
        return java.util.Arrays.copyOf(voice, voice.length + silence);
    }

    @Test
    void normalLeavesFramesUnchanged() {
        short[] tone = HostJobsTest.tone(48_000 + 500, 440);
        assertArrayEquals(tone, run(new TelviVikDsp(), TelviVikMode.NORMAL, tone));
    }

    @Test
    void badKeepsTheTelephoneBand() {
        // Measuring from 24,000 leaves out the first half second, while the filter memories rise
        // from zero.
        double low = rms(run(new TelviVikDsp(), TelviVikMode.BAD, HostJobsTest.tone(48_000, 60)), 24_000, 48_000);
        double mid = rms(run(new TelviVikDsp(), TelviVikMode.BAD, HostJobsTest.tone(48_000, 1000)), 24_000, 48_000);
        double high = rms(run(new TelviVikDsp(), TelviVikMode.BAD, HostJobsTest.tone(48_000, 12_000)), 24_000, 48_000);
        assertTrue(mid > 3 * low && mid > 3 * high, low + " " + mid + " " + high);
        short[] hiss = run(new TelviVikDsp(), TelviVikMode.BAD, new short[48_000]);
        assertTrue(rms(hiss, 0, hiss.length) > 0 && rms(hiss, 0, hiss.length) < 200);
    }

    @Test
    void terribleClipsQuietSpeechAndDropsOut() {
        short[] quiet = HostJobsTest.tone(5 * 48_000, 440);
        for (int i = 0; i < quiet.length; i++) {
            quiet[i] /= 4;
        }
        short[] output = run(new TelviVikDsp(), TelviVikMode.TERRIBLE, quiet);
        // The fivefold gain in terrible must lift the RMS of the quarter-level tone (peak 2,000)
        // above four times the input's.
        assertTrue(rms(output, 0, output.length) > 4 * rms(quiet, 0, quiet.length));
        int longestSilence = 0;
        // run counts the current streak of zero samples; 480 samples is 10 ms, the shortest
        // dropout terrible makes.
        for (int i = 0, run = 0; i < output.length; i++) {
            run = output[i] == 0 ? run + 1 : 0;
            longestSilence = Math.max(longestSilence, run);
        }
        assertTrue(longestSilence >= 480, "a dropout of at least 10 ms");
    }

    @Test
    void billRaisesThePitchByHalf() {
        short[] output = run(new TelviVikDsp(), TelviVikMode.BILL, HostJobsTest.tone(14_400, 200));
        int crossings = 0;
        // Starting at 4,800 skips 0.1 s while the shifter fills. 9,600 samples is 0.2 s, and 300
        // Hz gives 60 upward crossings in that time, all before the 320 ms (15,360-sample) echo
        // returns.
        for (int i = 4800; i < 14_400; i++) {
            if (output[i - 1] < 0 && output[i] >= 0) {
                crossings++;
            }
        }
        assertEquals(60, crossings, 4, "about 300 Hz over 0.2 s before the first echo");
    }

    @Test
    void echoModesRingOnAfterSpeechAndStartAfreshOnAModeChange() {
        TelviVikDsp dsp = new TelviVikDsp();
        // 0.5 s of tone, then one second of silence; samples 48,000 to 72,000 lie 0.5 to 1 s after
        // the tone ends.
        short[] bill = run(dsp, TelviVikMode.BILL, withSilence(HostJobsTest.tone(24_000, 300), 48_000));
        assertTrue(rms(bill, 48_000, 72_000) > 200, "the long echo still rings a second after");
        // Switching to SPAMTON on the same instance resets it, so silence in must stay silence out
        // despite BILL's filled echo line.
        short[] spamton = run(dsp, TelviVikMode.SPAMTON, new short[9600]);
        assertArrayEquals(new short[9600], spamton, "no echo of the last mode");
        spamton = run(dsp, TelviVikMode.SPAMTON, withSilence(HostJobsTest.tone(24_000, 300), 24_000));
        // 24,000 to 28,800 is the first 0.1 s after the tone. By 43,200 to 48,000 the 90 ms echo
        // with 0.35 feedback has passed about four round trips (0.35^4 is about 0.015), so it must
        // be below a tenth.
        assertTrue(rms(spamton, 24_000, 28_800) > 200, "the short echo rings on");
        assertTrue(rms(spamton, 43_200, 48_000) < rms(spamton, 24_000, 28_800) / 10, "and fades");
    }
}
