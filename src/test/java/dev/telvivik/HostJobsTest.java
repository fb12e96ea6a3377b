/*
 * Drives the whole mod through one shared ExampleHost session. The setup copies System.out into a
 * buffer, and type feeds the host commands, key presses and clicks, waits for a client tick and
 * returns the printed chat, overlay and voicechat lines that the tests match. Microphone clips go
 * in and out as WAV files, and monitor playback is read back from run/speaker.raw by byte offset.
 * Every test shares the host and its state, so many tests restore the mode, the toggles and the
 * open screen before they end.
 */
package dev.telvivik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;
import de.maxhenkel.voicechat.voice.client.ClientManager;

import host.ExampleHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job run as a player would, through the example host that loads the mod from fabric.mod.json. */
class HostJobsTest {
    /**
     * 48 kHz, 16-bit, mono, signed and little-endian, the same layout that samples() decodes.
     */
    private static final AudioFormat PCM = new AudioFormat(48_000F, 16, 1, true, false);
    /**
     * The tests measure this file's size before and after playback and read back only the bytes it
     * grew by.
     */
    private static final Path SPEAKER = Path.of("run/speaker.raw");
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        PrintStream console = System.out;
        // Only println is overridden, and each line goes both into OUT for the asserts and to the
        // original console.
        System.setOut(new PrintStream(OUT, true) {
            @Override
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
        host = ExampleHost.start();
    }

    /** Types the lines, waits for the tick after them, and returns what they printed. */
    private static String type(String... lines) throws Exception {
        // Clearing the buffer first makes the result hold only this call's output.
        OUT.reset();
        for (String line : lines) {
            host.type(line);
        }
        // Posting an empty task through client::execute and joining it waits until the client
        // thread has run past the typed lines.
        CompletableFuture.runAsync(() -> {}, host.client::execute).join();
        return OUT.toString();
    }

    @Test
    void loadRegistersCommandsHudAndVoiceEvents() throws Exception {
        assertTrue(type("/telvivik normal").contains("[chat] Mic mode: Normal"));
        assertTrue(type("/spamtonmode off").contains("[chat] Spamton chat off"));
        assertTrue(type("/micmonitor off").contains("[chat] Mic monitor off"));
        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("telvivik", "indicator")));
        // fire returns the handler count, so 1 means the mod registered exactly one handler for
        // each of these event types.
        assertEquals(1, host.voicechat.fire(new ClientSoundEvent(new short[960])));
        assertEquals(1, host.voicechat.fire(new MergeClientSoundEvent()));
    }

    @Test
    void micFramesFollowTheModeAndPassWhileOff() throws Exception {
        // 960 samples is one 20 ms frame at 48 kHz.
        short[] tone = tone(960, 440);
        type("/telvivik normal");
        assertArrayEquals(tone, clientSound(tone));
        type("/telvivik bad");
        assertFalse(Arrays.equals(tone, clientSound(tone)));
        type("/telvivik off");
        assertArrayEquals(tone, clientSound(tone));
        // Turns the effect back on for the tests that follow, since the host is shared.
        type("/telvivik on");
    }

    @Test
    void telvivikCommandSetsCyclesAndSwitches() throws Exception {
        String out = type("/telvivik bill");
        assertTrue(out.contains("[chat] Mic mode: Bill Cipher") && out.contains("[overlay] Mic mode: Bill Cipher"));
        // Cycling from BILL wraps to NORMAL, and a bare /telvivik then cycles once more, to BAD.
        assertTrue(type("/telvivik cycle").contains("[chat] Mic mode: Normal"));
        assertTrue(type("/telvivik").contains("[overlay] Mic mode: Bad"));
        assertTrue(type("/telvivik off").contains("[overlay] Mic effect off"));
        assertFalse(TelviVikState.isEnabled());
        assertTrue(type("/telvivik toggle").contains("[chat] Mic effect on"));
        assertSame(TelviVikMode.BAD, TelviVikState.getMode());
        // An unknown word fails in the dispatcher and must leave the mode unchanged.
        assertTrue(type("/telvivik nosuch").contains("Unknown or incomplete command"));
        assertSame(TelviVikMode.BAD, TelviVikState.getMode());
        type("/telvivik menu");
        assertInstanceOf(TelviVikScreen.class, host.client.gui.screen());
        // Closes the menu so that the next test starts with no screen open.
        type("esc");
    }

    @Test
    void cycleKeyWorksOnlyWithoutAScreen() throws Exception {
        type("/telvivik spamton");
        assertTrue(type("key b").contains("[overlay] Mic mode: Bill Cipher"));
        type("/telvivik menu");
        // With the menu open, the same key must neither print an overlay nor change the mode.
        assertFalse(type("key b").contains("[overlay]"));
        assertSame(TelviVikMode.BILL, TelviVikState.getMode());
        type("esc");
    }

    @Test
    void hudShowsTheModeInItsColourOrOffDimmed() throws Exception {
        type("/telvivik terrible");
        assertTrue(hudHasColour(TelviVikMode.TERRIBLE.getColor()));
        type("/telvivik off");
        assertFalse(hudHasColour(TelviVikMode.TERRIBLE.getColor()));
        assertTrue(hudHasColour(0xFF9A9AB0));
        type("/telvivik on");
    }

    @Test
    void settingsScreenClicksChangeStateAndDoneReturns() throws Exception {
        type("/telvivik normal", "/spamtonmode off", "/micmonitor off", "/telvivik menu");
        // Starting from NORMAL, this click must select BAD.
        type("click 300 90");
        assertSame(TelviVikMode.BAD, TelviVikState.getMode());
        type("click 390 30");
        assertFalse(TelviVikState.isEnabled());
        // The repeated click at 390 30 turns the effect back on, and the next two clicks must
        // together turn on Spamton chat and the mic monitor.
        type("click 390 30", "click 100 200", "click 80 240");
        assertTrue(TelviVikState.isEnabled() && TelviVikState.isSpamtonChatEnabled() && TelviVikState.isMicMonitorEnabled());
        assertTrue(type("click 350 200").contains("[voicechat] muted=true"));
        assertTrue(TelviVikState.isSpamtonChatEnabled());
        // This click must close the screen completely rather than return to a parent.
        type("click 240 240");
        assertNull(host.client.gui.screen());
        type("/spamtonmode off", "/micmonitor off");
    }

    @Test
    void modMenuOpensTheScreenOverItsParent() throws Exception {
        // This first menu becomes the parent; modmenu opens a second settings screen over it, and
        // each esc goes back one level.
        type("/telvivik menu");
        Screen parent = host.client.gui.screen();
        type("modmenu");
        assertInstanceOf(TelviVikScreen.class, host.client.gui.screen());
        assertNotEquals(parent, host.client.gui.screen());
        type("esc");
        assertSame(parent, host.client.gui.screen());
        type("esc");
        assertNull(host.client.gui.screen());
    }

    @Test
    void spamtonChatReplacesTheMicMutesAndRestores() throws Exception {
        // With no voice effect and no monitor, the sent frames and the speaker copy can be
        // compared sample for sample.
        type("/telvivik normal", "/micmonitor off", "/spamtonmode on");
        // A blank message must not start speech or touch the mute state.
        assertFalse(type("   ").contains("[voicechat]"));
        // Waiting until the file stops growing means that only the bytes from this message's
        // playback are read later.
        long before = speakerSize();
        assertTrue(type("hello there").contains("[voicechat] muted=true"));
        short[] sent = mic(tone(48_000 * 3, 300));
        int start = firstNonZero(sent);
        // 20 frames of 960 samples is 0.4 s.
        assertTrue(start < 20 * 960, "speech starts within the first frames");
        // The final 20 ms frame must match the input tone exactly, so the mic passes through again
        // after the speech.
        assertArrayEquals(range(tone(48_000 * 3, 300), sent.length - 960, 960), range(sent, sent.length - 960, 960),
                "the mic is back once the speech is over");
        short[] speaker = speaker(before);
        int local = firstNonZero(speaker);
        // Over 4,800 samples (0.1 s), the speaker copy, aligned at its first non-zero sample, must
        // equal the sent signal at gain 0.9, rounded.
        for (int i = 0; i < 4800; i++) {
            assertEquals(Math.round(sent[start + i] * 0.9F), speaker[local + i]);
        }
        // Ticks the client for up to five seconds until the mute set for the speech is released.
        long deadline = System.currentTimeMillis() + 5000;
        while (ClientManager.getPlayerStateManager().isMuted() && System.currentTimeMillis() < deadline) {
            type();
        }
        assertFalse(ClientManager.getPlayerStateManager().isMuted());
        // A second message mutes again, so turning the mode off below must print the unmute.
        type("hello again");
        assertTrue(type("/spamtonmode off").contains("[voicechat] muted=false"));
    }

    @Test
    void spamtonModeCommandSwitchesAndTests() throws Exception {
        type("/spamtonmode off");
        // With no argument the command toggles, here from off to on.
        assertTrue(type("/spamtonmode").contains("[overlay] Spamton chat on"));
        assertTrue(type("/spamtonmode toggle").contains("[chat] Spamton chat off"));
        assertTrue(type("/spamtonmode on").contains("[chat] Spamton chat on"));
        assertTrue(type("/spamtonmode off").contains("[chat] Spamton chat off"));
        String out = type("/spamtonmode test");
        assertTrue(out.contains("[chat] Speaking the Spamton test line"));
        // One second of silence goes in, and with Spamton chat off nothing may be merged, so every
        // sent sample stays zero.
        short[] sent = mic(new short[48_000]);
        assertArrayEquals(new short[sent.length], sent, "the test line is not merged while the mode is off");
        // Disconnecting must leave the player unmuted.
        type("disconnect");
        assertFalse(ClientManager.getPlayerStateManager().isMuted());
    }

    @Test
    void micMonitorPlaysProcessedFramesAtLowerGain() throws Exception {
        type("/telvivik normal");
        assertTrue(type("/micmonitor on").contains("[overlay] Mic monitor on"));
        long before = speakerSize();
        short[] tone = tone(48_000, 440);
        mic(tone);
        short[] speaker = speaker(before);
        // NORMAL leaves the frames unchanged, so the monitor's first 4,800 samples must equal the
        // tone at gain 0.6, rounded.
        for (int i = 0; i < 4800; i++) {
            assertEquals(Math.round(tone[i] * 0.6F), speaker[i]);
        }
        assertTrue(type("/micmonitor").contains("[chat] Mic monitor off"));
        before = speakerSize();
        mic(tone);
        // With the monitor off, a mic clip must add no bytes to the speaker file.
        assertEquals(before, Files.size(SPEAKER));
    }

    @Test
    void settingsAreSavedToTheConfigFile() throws Exception {
        // Changes all four saved settings, then reads the JSON written under the temp game
        // directory.
        type("/telvivik spamton", "/telvivik off", "/spamtonmode on", "/micmonitor on");
        String saved = Files.readString(dir.resolve("config/telvivik.json"));
        assertTrue(saved.contains("\"enabled\": false") && saved.contains("\"mode\": \"spamton\"")
                && saved.contains("\"spamtonChat\": true") && saved.contains("\"micMonitor\": true"), saved);
        // Puts the shared state back for the later tests.
        type("/telvivik on", "/spamtonmode off", "/micmonitor off");
    }

    private static short[] clientSound(short[] input) {
        // The event gets a clone, and reading getRawAudio covers both a handler that edits the
        // array in place and one that sets a new array.
        ClientSoundEvent event = new ClientSoundEvent(input.clone());
        host.voicechat.fire(event);
        return event.getRawAudio();
    }

    private static boolean hudHasColour(int argb) throws Exception {
        File file = dir.resolve("hud.png").toFile();
        type("screen " + file);
        BufferedImage image = ImageIO.read(file);
        // Only the top-left 300 by 40 pixels are scanned, since the HUD line is drawn at (4, 4);
        // alpha is masked off so only RGB is compared.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 300; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == (argb & 0xFFFFFF)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Streams the clip through the host's mic line and returns what voice chat sent. */
    private static short[] mic(short[] clip) throws Exception {
        // The little-endian order matches PCM; the short view writes into the same backing array
        // that array() returns.
        ByteBuffer bytes = ByteBuffer.allocate(clip.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(clip);
        File in = dir.resolve("in.wav").toFile();
        File out = dir.resolve("out.wav").toFile();
        // The length is counted in frames, and here one frame is one 16-bit mono sample.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), PCM, clip.length),
                AudioFileFormat.Type.WAVE, in);
        // The host plays in.wav as the mic input and writes what voice chat sent to out.wav.
        type("mic " + in + " " + out);
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(out)) {
            // The stream's bytes are the PCM data only, without the WAV header.
            return samples(stream.readAllBytes());
        }
    }

    /** The speaker file's size once it has stopped growing. */
    private static long speakerSize() throws Exception {
        // -1 never equals a real size, so the loop runs at least once; it stops when two reads 300
        // ms apart agree.
        long size = -1;
        while (size != Files.size(SPEAKER)) {
            size = Files.size(SPEAKER);
            Thread.sleep(300);
        }
        return size;
    }

    /** What the speaker got since it was this many bytes long. */
    private static short[] speaker(long from) throws Exception {
        // Waits up to five seconds for the file to start growing, then for it to stop, before
        // reading the new bytes.
        for (long deadline = System.currentTimeMillis() + 5000;
                Files.size(SPEAKER) == from && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
        }
        speakerSize();
        byte[] all = Files.readAllBytes(SPEAKER);
        // The bytes before from belong to earlier playback and are skipped.
        return samples(Arrays.copyOfRange(all, (int) from, all.length));
    }

    private static short[] samples(byte[] bytes) {
        // An odd trailing byte is dropped by the integer division.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static short[] range(short[] samples, int from, int count) {
        return Arrays.copyOfRange(samples, from, from + count);
    }

    private static int firstNonZero(short[] samples) {
        int i = 0;
        // Returns the array length when every sample is zero.
        while (i < samples.length && samples[i] == 0) {
            i++;
        }
        return i;
    }

    static short[] tone(int length, double frequency) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // Amplitude 8,000, about a quarter of full scale; at 48 kHz a 440 Hz tone takes about
            // 109 samples per cycle.
            samples[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * frequency * i / 48_000));
        }
        return samples;
    }
}
