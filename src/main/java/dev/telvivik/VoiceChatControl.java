/*
 * Reads and changes Simple Voice Chat's client mute and disabled flags through reflection, so
 * nothing fails to link when that mod is absent. The static initializer looks up the needed
 * methods once and sets AVAILABLE, which every public method checks first. Callers take a snapshot
 * with capture, call begin to force the microphone muted, and later pass the snapshot to restore.
 */
package dev.telvivik;

import java.lang.reflect.Method;

/**
 * Controls Simple Voice Chat's mute and disabled state through reflection, so the mod
 * keeps working when Simple Voice Chat is not installed.
 */
public final class VoiceChatControl {
    /**
     * Snapshot of both flags taken by capture and given back to restore.
     */
    public record State(boolean muted, boolean disabled) {}

    private static final Method GET_STATE_MANAGER;
    private static final Method IS_MUTED;
    private static final Method SET_MUTED;
    private static final Method IS_DISABLED;
    private static final Method SET_DISABLED;
    private static final boolean AVAILABLE;

    static {
        // Results go into locals first, so each static final is assigned once after the try; any
        // lookup failure leaves all methods null and AVAILABLE false.
        Method getStateManager = null;
        Method isMuted = null;
        Method setMuted = null;
        Method isDisabled = null;
        Method setDisabled = null;
        boolean available = false;
        try {
            ClassLoader loader = VoiceChatControl.class.getClassLoader();
            // Passing false for initialize loads the class without running its static
            // initializers.
            Class<?> managerClass = Class.forName(
                    "de.maxhenkel.voicechat.voice.client.ClientManager", false, loader);
            Class<?> stateClass = Class.forName(
                    "de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager", false, loader);
            // This method is later invoked with a null receiver, so the code treats it as static.
            getStateManager = managerClass.getMethod("getPlayerStateManager");
            isMuted = stateClass.getMethod("isMuted");
            setMuted = stateClass.getMethod("setMuted", boolean.class);
            isDisabled = stateClass.getMethod("isDisabled");
            setDisabled = stateClass.getMethod("setDisabled", boolean.class);
            available = true;
        } catch (Throwable t) {
            TelviVikMod.LOGGER.warn("Simple Voice Chat mute control is unavailable; the real microphone cannot be muted automatically", t);
        }
        GET_STATE_MANAGER = getStateManager;
        IS_MUTED = isMuted;
        SET_MUTED = setMuted;
        IS_DISABLED = isDisabled;
        SET_DISABLED = setDisabled;
        AVAILABLE = available;
    }

    private VoiceChatControl() {}

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Returns null both when the mod is unavailable and when reading fails; restore treats null as
     * nothing to restore.
     */
    public static State capture() {
        if (!AVAILABLE) {
            return null;
        }
        try {
            Object manager = GET_STATE_MANAGER.invoke(null);
            boolean muted = (boolean) IS_MUTED.invoke(manager);
            boolean disabled = (boolean) IS_DISABLED.invoke(manager);
            return new State(muted, disabled);
        } catch (Throwable t) {
            TelviVikMod.LOGGER.warn("Failed to read Simple Voice Chat state", t);
            return null;
        }
    }

    public static void begin() {
        // Voice chat is enabled before muting, so afterwards it is on and muted whatever the
        // earlier state was.
        setDisabled(false);
        setMuted(true);
    }

    public static void restore(State state) {
        if (state == null) {
            return;
        }
        // Undoes begin in reverse order: mute first, then the disabled flag.
        setMuted(state.muted());
        setDisabled(state.disabled());
    }

    private static void setMuted(boolean muted) {
        if (!AVAILABLE) {
            return;
        }
        try {
            Object manager = GET_STATE_MANAGER.invoke(null);
            SET_MUTED.invoke(manager, muted);
        } catch (Throwable t) {
            TelviVikMod.LOGGER.warn("Failed to set Simple Voice Chat mute state", t);
        }
    }

    private static void setDisabled(boolean disabled) {
        if (!AVAILABLE) {
            return;
        }
        try {
            Object manager = GET_STATE_MANAGER.invoke(null);
            SET_DISABLED.invoke(manager, disabled);
        } catch (Throwable t) {
            TelviVikMod.LOGGER.warn("Failed to set Simple Voice Chat enabled state", t);
        }
    }
}
