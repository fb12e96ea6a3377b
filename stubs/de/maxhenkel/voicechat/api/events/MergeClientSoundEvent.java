package de.maxhenkel.voicechat.api.events;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Simple Voice Chat's event that lets plugins merge audio into the outgoing frame. */
public final class MergeClientSoundEvent {
    private final List<short[]> merged = new ArrayList<>();

    public void mergeAudio(short[] audio) {
        merged.add(audio);
    }

    /** Mixes the merged audio into the frame, clamped; returns whether anything was merged. */
    public boolean mixInto(short[] frame) {
        for (short[] audio : merged) {
            for (int i = 0; i < Math.min(frame.length, audio.length); i++) {
                frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] + audio[i]));
            }
        }
        return !merged.isEmpty();
    }
}
