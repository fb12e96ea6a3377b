/*
 * No window or server is involved: pictures are drawn only when a screen line asks for one, chat
 * is printed and handed to listeners, and voice frames go to a sound file.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

/**
 * The example host, a stand-in for the game and its loaders: it makes the game folder, loads the
 * mod's lang file, calls the entrypoints that fabric.mod.json names as Fabric, Simple Voice Chat
 * and Mod Menu do, puts a player in the world and runs the client thread at 20 ticks a second.
 * Typed lines (see the README) are handed to the client thread one at a time.
 */
public final class ExampleHost {
    private static final int FRAME_SIZE = 960;
    private static final AudioFormat PCM = new AudioFormat(48_000F, 16, 1, true, false);

    public final Minecraft client = Minecraft.getInstance();
    public final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    public final EventRegistration voicechat = new EventRegistration();
    private final List<ConfigScreenFactory<?>> modMenu = new ArrayList<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            System.out.println("[chat] " + message.getString());
        }

        @Override
        public Minecraft getClient() {
            return client;
        }
    };

    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        ExampleHost host = start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            host.type(line);
        }
        host.type("quit");
        System.exit(0);
    }

    /** Loads the mod from fabric.mod.json and starts the client thread. */
    public static ExampleHost start() throws Exception {
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        Gson gson = new Gson();
        // Only the en_us lang file is loaded, whatever language the game would pick.
        try (Reader lang = resource("/assets/telvivik/lang/en_us.json")) {
            Component.LANGUAGE.putAll(gson.fromJson(lang, new TypeToken<Map<String, String>>() {}.getType()));
        }
        JsonObject entrypoints;
        try (Reader mod = resource("/fabric.mod.json")) {
            entrypoints = gson.fromJson(mod, JsonObject.class).getAsJsonObject("entrypoints");
        }

        ExampleHost host = new ExampleHost();
        for (ClientModInitializer mod : entrypoints(entrypoints, "client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        for (VoicechatPlugin plugin : entrypoints(entrypoints, "voicechat", VoicechatPlugin.class)) {
            plugin.initialize(new VoicechatApi() {});
            plugin.registerEvents(host.voicechat);
        }
        for (ModMenuApi api : entrypoints(entrypoints, "modmenu", ModMenuApi.class)) {
            host.modMenu.add(api.getModConfigScreenFactory());
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            callback.register(host.dispatcher, new CommandBuildContext());
        }
        host.client.player = new LocalPlayer();

        Thread thread = new Thread(host::runClient, "Render thread");
        thread.setDaemon(true);
        thread.start();
        return host;
    }

    /** Handles one typed line and returns once it is done; a failure prints its error. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("mic") && words.length == 3) {
                mic(new File(words[1]), new File(words[2]));
            } else {
                CompletableFuture.runAsync(() -> handle(line, words), client::execute).join();
            }
        } catch (Exception exception) {
            Throwable cause = exception instanceof CompletionException ? exception.getCause() : exception;
            System.out.println(cause.getMessage());
        }
    }

    private void handle(String line, String[] words) {
        Screen screen = client.gui.screen();
        switch (words[0]) {
            case "key" -> KeyMapping.click(Character.toUpperCase(words[1].charAt(0)));
            case "screen" -> screenshot(new File(words[1]));
            case "click" -> {
                if (screen != null) {
                    screen.mouseClicked(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                }
            }
            case "esc" -> {
                if (screen != null) {
                    screen.onClose();
                }
            }
            case "modmenu" -> client.setScreenAndShow(modMenu.get(0).create(screen));
            // The listeners get a new, empty ClientPacketListener rather than the handler of a
            // live connection as in Fabric API.
            case "disconnect" -> ClientPlayConnectionEvents.DISCONNECT.listeners()
                    .forEach(listener -> listener.onPlayDisconnect(new ClientPacketListener(), client));
            case "quit" -> ClientLifecycleEvents.CLIENT_STOPPING.listeners()
                    .forEach(listener -> listener.onClientStopping(client));
            default -> {
                if (line.startsWith("/")) {
                    dispatcher.execute(line.substring(1), source);
                } else {
                    System.out.println("<Player> " + line);
                    ClientSendMessageEvents.CHAT.listeners().forEach(listener -> listener.onSendChatMessage(line));
                }
            }
        }
    }

    private void runClient() {
        for (long next = System.nanoTime(); ; ) {
            client.runTasks();
            for (ClientTickEvents.EndTick tick : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                tick.onEndTick(client);
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Draws the HUD, then the open screen, at twice the GUI size. */
    private void screenshot(File file) {
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH * 2, Minecraft.GUI_HEIGHT * 2,
                BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, 2);
        // A flat colour fills the area where the game would show the world behind the HUD.
        graphics.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF5B7F45);
        HudElementRegistry.elements().values().forEach(element -> element.extractRenderState(graphics, DeltaTracker.ONE));
        if (client.gui.screen() != null) {
            // The pointer is passed as -1, -1, left of and above the GUI area, so widgets inside
            // it are drawn unhovered; the game passes the real mouse position.
            client.gui.screen().extractRenderState(graphics, -1, -1, 0F);
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot write " + file + ": " + exception.getMessage());
        }
    }

    /**
     * Streams the clip through voice chat's capture path, one 960-sample frame each 20 ms: merge
     * first, then the frame event; muted frames carry only merged audio, and nothing is sent while
     * voice chat is disabled. Writes what was sent.
     */
    private void mic(File in, File out) throws Exception {
        short[] clip;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(PCM, AudioSystem.getAudioInputStream(in))) {
            byte[] bytes = stream.readAllBytes();
            clip = new short[bytes.length / 2];
            for (int i = 0; i < clip.length; i++) {
                clip[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            }
        }
        ClientPlayerStateManager state = ClientManager.getPlayerStateManager();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        long next = System.nanoTime();
        for (int offset = 0; offset < clip.length; offset += FRAME_SIZE) {
            short[] audio = new short[FRAME_SIZE];
            if (!state.isDisabled()) {
                MergeClientSoundEvent merge = new MergeClientSoundEvent();
                voicechat.fire(merge);
                short[] frame = state.isMuted() ? new short[FRAME_SIZE] : Arrays.copyOfRange(clip, offset, offset + FRAME_SIZE);
                if (merge.mixInto(frame) || !state.isMuted()) {
                    ClientSoundEvent event = new ClientSoundEvent(frame);
                    voicechat.fire(event);
                    audio = event.getRawAudio();
                }
            }
            // Each sample is written little-endian as raw PCM for the WAV file, where Simple Voice
            // Chat would Opus-encode the frame and send it to the server.
            for (short sample : audio) {
                sent.write(sample & 0xff);
                sent.write((sample >> 8) & 0xff);
            }
            next += 20_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        byte[] bytes = sent.toByteArray();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), PCM, bytes.length / 2),
                AudioFileFormat.Type.WAVE, out);
    }

    private static Reader resource(String path) {
        return new InputStreamReader(ExampleHost.class.getResourceAsStream(path), StandardCharsets.UTF_8);
    }

    private static <T> List<T> entrypoints(JsonObject entrypoints, String key, Class<T> type) throws Exception {
        List<T> result = new ArrayList<>();
        for (JsonElement name : entrypoints.getAsJsonArray(key)) {
            // Each entry is read as a class name and built with its no-argument constructor;
            // Fabric Loader also accepts field or method references and objects with an adapter,
            // which this loop cannot load.
            result.add(Class.forName(name.getAsString()).asSubclass(type).getDeclaredConstructor().newInstance());
        }
        return result;
    }
}
