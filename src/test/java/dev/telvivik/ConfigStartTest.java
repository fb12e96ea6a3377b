/*
 * Writes a config file into a temporary game directory, starts the example host and checks the
 * settings it reads: the saved micMonitor flag is kept, the unreadable mode "loud" falls back to
 * NORMAL, and the absent keys take their defaults. The second test checks mode lookup and cycling
 * directly, without the host.
 */
package dev.telvivik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A start reads the saved settings; missing keys take their defaults and an unknown mode gives normal. */
class ConfigStartTest {
    @TempDir
    Path dir;

    @Test
    void startReadsSavedSettingsWithFallbacks() throws Exception {
        // The property is set before the host starts so that config/telvivik.json is looked up
        // under the temp folder.
        System.setProperty("fabric.gameDir", dir.toString());
        Files.createDirectories(dir.resolve("config"));
        // The enabled and spamtonChat keys are left out, so the asserts below expect their
        // defaults, true and false.
        Files.writeString(dir.resolve("config/telvivik.json"), "{\"mode\": \"loud\", \"micMonitor\": true}");
        ExampleHost.start();
        assertTrue(TelviVikState.isEnabled());
        assertFalse(TelviVikState.isSpamtonChatEnabled());
        assertTrue(TelviVikState.isMicMonitorEnabled());
        assertSame(TelviVikMode.NORMAL, TelviVikState.getMode());
    }

    @Test
    void modeLookupTrimsAndIgnoresCaseAndCyclingWraps() {
        assertSame(TelviVikMode.BAD, TelviVikMode.byId(" Bad ").orElseThrow());
        assertTrue(TelviVikMode.byId(null).isEmpty());
        assertSame(TelviVikMode.NORMAL, TelviVikMode.BILL.next());
    }
}
