/*
 * Checks how SpamtonSounds picks and chains its nine clips, and how the length and peak of
 * SpamtonSpeech output follow the message.
 */
package dev.telvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Clip choice and chaining, and the synthesizer that stands in when no clip is there. */
class SpamtonVoiceTest {
    @Test
    void shortLinesTakeOneClipCopyAndLongLinesChainUpToNineSeconds() {
        List<short[]> clips = SpamtonSounds.clips();
        assertEquals(9, clips.size());
        short[] one = SpamtonSounds.build("hi");
        assertTrue(clips.stream().anyMatch(clip -> java.util.Arrays.equals(clip, one)));
        // The identity check makes sure the result is a copy, so writing into it leaves the stored
        // clip untouched.
        assertTrue(clips.stream().noneMatch(clip -> clip == one));
        short[] chained = SpamtonSounds.build("x".repeat(200));
        // Bounds: from 90% of nine seconds (388,800 samples) up to nine seconds (432,000).
        assertTrue(chained.length >= 9 * 48_000 * 9 / 10 && chained.length <= 9 * 48_000, "" + chained.length);
    }

    @Test
    void synthesizerSpeaksForTheMessageLengthWithATail() {
        short[] speech = SpamtonSpeech.generate("0123456789");
        // Ten characters give 48,000 samples plus a 24,000-sample (0.5 s) tail.
        assertEquals(48_000 + 24_000, speech.length);
        int peak = 0;
        for (short sample : speech) {
            peak = Math.max(peak, Math.abs(sample));
        }
        assertEquals(Math.round(0.85F * Short.MAX_VALUE), peak, 1);
        // A null message still gets 21,600 samples (450 ms) before the tail.
        assertEquals(450 * 48 + 24_000, SpamtonSpeech.generate(null).length);
    }
}
