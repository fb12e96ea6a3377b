/*
 * Holds the live settings in static fields and loads them once from TelviVikConfig. Whenever a
 * setter actually changes a value, it writes the full set back through TelviVikConfig.save. The
 * fields are volatile, so reads from any thread see the latest write. process, called for each
 * audio frame, reads enabled and mode to choose what the shared DSP applies.
 */
package dev.telvivik;

public final class TelviVikState {
    /**
     * A single DSP instance shared by every call to process.
     */
    private static final TelviVikDsp DSP = new TelviVikDsp();

    private static volatile boolean enabled = true;
    private static volatile boolean spamtonChat;
    private static volatile boolean micMonitor;
    private static volatile TelviVikMode mode = TelviVikMode.NORMAL;
    /**
     * Guarded by the class lock in init. Both the client initializer and the voice chat plugin
     * call init, and only the first call loads the config.
     */
    private static boolean initialized;

    private TelviVikState() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }

        TelviVikConfig.load();
        enabled = TelviVikConfig.isEnabled();
        spamtonChat = TelviVikConfig.isSpamtonChatEnabled();
        micMonitor = TelviVikConfig.isMicMonitorEnabled();
        mode = TelviVikConfig.getMode();
        initialized = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isSpamtonChatEnabled() {
        return spamtonChat;
    }

    public static boolean isMicMonitorEnabled() {
        return micMonitor;
    }

    public static TelviVikMode getMode() {
        return mode;
    }

    public static TelviVikMode cycle() {
        // Steps from the current mode even while the effect is off; setMode then turns it on.
        TelviVikMode next = mode.next();
        setMode(next);
        return next;
    }

    public static void setMode(TelviVikMode newMode) {
        if (newMode == null) {
            return;
        }

        // setMode also re-enables the effect, so it saves when the mode differs or the effect was
        // off. Picking the current mode while already enabled writes nothing.
        boolean changed = newMode != mode || !enabled;
        mode = newMode;
        enabled = true;
        if (changed) {
            TelviVikConfig.save(true, newMode, spamtonChat, micMonitor);
        }
    }

    public static void setEnabled(boolean newEnabled) {
        // A no-op, with no save, when the value is unchanged; the other setters below follow the
        // same rule.
        if (enabled == newEnabled) {
            return;
        }
        enabled = newEnabled;
        TelviVikConfig.save(newEnabled, mode, spamtonChat, micMonitor);
    }

    public static boolean toggleEnabled() {
        // Returns the field as read after the set, which is the new state.
        setEnabled(!enabled);
        return enabled;
    }

    public static void setSpamtonChatEnabled(boolean newValue) {
        if (spamtonChat == newValue) {
            return;
        }
        spamtonChat = newValue;
        TelviVikConfig.save(enabled, mode, newValue, micMonitor);
    }

    public static boolean toggleSpamtonChat() {
        setSpamtonChatEnabled(!spamtonChat);
        return spamtonChat;
    }

    public static void setMicMonitorEnabled(boolean newValue) {
        if (micMonitor == newValue) {
            return;
        }
        micMonitor = newValue;
        TelviVikConfig.save(enabled, mode, spamtonChat, newValue);
    }

    public static boolean toggleMicMonitor() {
        setMicMonitorEnabled(!micMonitor);
        return micMonitor;
    }

    public static void process(short[] audio) {
        if (audio == null || audio.length == 0) {
            return;
        }

        // When disabled, audio still goes through the DSP, with NORMAL as the mode.
        TelviVikMode current = enabled ? mode : TelviVikMode.NORMAL;
        DSP.process(audio, current);
    }
}
