package de.maxhenkel.voicechat.api.events;

/** Stand-in for Simple Voice Chat's captured-microphone-frame event. */
public final class ClientSoundEvent {
    private short[] rawAudio;

    public ClientSoundEvent(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public void setRawAudio(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }
}
