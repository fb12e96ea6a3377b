/*
 * Keeps four settings in static fields guarded by the class lock: the enabled flag, the mode, the
 * spamton chat flag and the mic-monitor flag. It reads them once from telvivik.json in the Fabric
 * config directory using Gson, and every save writes all four back. Until load succeeds, the
 * getters return the defaults: enabled true, mode NORMAL, both other flags false. Read and write
 * failures are only logged.
 */
package dev.telvivik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists the microphone quality settings in {@code telvivik.json} in the config directory. */
public final class TelviVikConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelviVikMod.MOD_ID);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static boolean loaded;
    private static boolean enabled = true;
    private static boolean spamtonChat;
    private static boolean micMonitor;
    private static TelviVikMode mode = TelviVikMode.NORMAL;

    private TelviVikConfig() {}

    public static synchronized void load() {
        if (loaded) return;
        // Marked loaded before reading, so a missing or unreadable file is not retried on later
        // calls.
        loaded = true;
        Path path = path();
        if (!Files.isRegularFile(path)) return;

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Data data = GSON.fromJson(reader, Data.class);
            if (data == null) return;
            // A missing enabled key counts as true, whereas missing spamtonChat or micMonitor keys
            // count as false.
            enabled = data.enabled == null || data.enabled;
            spamtonChat = data.spamtonChat != null && data.spamtonChat;
            micMonitor = data.micMonitor != null && data.micMonitor;
            // An unrecognised mode id falls back to NORMAL, but an absent mode key leaves the
            // current value unchanged.
            if (data.mode != null) mode = TelviVikMode.byId(data.mode).orElse(TelviVikMode.NORMAL);
        } catch (Exception exception) {
            LOGGER.warn("Failed to read microphone quality config {}", path, exception);
        }
    }

    public static synchronized boolean isEnabled() { return enabled; }

    public static synchronized boolean isSpamtonChatEnabled() { return spamtonChat; }

    public static synchronized boolean isMicMonitorEnabled() { return micMonitor; }

    public static synchronized TelviVikMode getMode() { return mode; }

    public static synchronized void save(boolean enabled, TelviVikMode mode,
                                         boolean spamtonChat, boolean micMonitor) {
        // Memory is updated before writing, so if the write fails the getters still return the new
        // values for the rest of the session.
        TelviVikConfig.enabled = enabled;
        TelviVikConfig.mode = mode;
        TelviVikConfig.spamtonChat = spamtonChat;
        TelviVikConfig.micMonitor = micMonitor;
        Path path = path();
        try {
            // Creates the config directory if it is absent; otherwise writeString would fail on a
            // fresh install.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new Data(
                enabled, mode.getId(), spamtonChat, micMonitor)), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            LOGGER.warn("Failed to save microphone quality config {}", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("telvivik.json");
    }

    /**
     * Boxed Booleans let a key absent from the JSON stay null, which load can tell apart from an
     * explicit false.
     */
    private static final class Data {
        private Boolean enabled;
        private Boolean spamtonChat;
        private Boolean micMonitor;
        private String mode;

        /**
         * Gson needs this no-arg constructor so it can build the object before filling its fields.
         */
        private Data() {}

        private Data(boolean enabled, String mode, boolean spamtonChat, boolean micMonitor) {
            this.enabled = enabled;
            this.mode = mode;
            this.spamtonChat = spamtonChat;
            this.micMonitor = micMonitor;
        }
    }
}
