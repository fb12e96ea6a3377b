/*
 * Simple Voice Chat saves and syncs each change instead of printing it.
 */
package de.maxhenkel.voicechat.voice.client;

/** Stand-in for Simple Voice Chat's client mute state: keeps it and prints each change. */
public final class ClientPlayerStateManager {
    private volatile boolean muted;
    private volatile boolean disabled;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        if (this.muted != muted) {
            this.muted = muted;
            print();
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            print();
        }
    }

    private void print() {
        System.out.println("[voicechat] muted=" + muted + " disabled=" + disabled);
    }
}
