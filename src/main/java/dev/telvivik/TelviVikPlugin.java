/*
 * Registers with the voice chat API under the mod id and loads state when initialised. It filters
 * each client sound frame through the selected effect, while merged client sound events go to
 * SpamtonChat.
 */
package dev.telvivik;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

public final class TelviVikPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return TelviVikMod.MOD_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Safe to call again if the client initializer already ran, since init loads only once.
        TelviVikState.init();
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientSoundEvent.class, TelviVikPlugin::onClientSound);
        registration.registerEvent(MergeClientSoundEvent.class, SpamtonChat::onMergeClientSound);
    }

    /**
     * When SpamtonChat has a frame waiting, it replaces the audio outright and skips both the
     * effect and the monitor. Otherwise the frame is processed, handed back with setRawAudio and
     * then offered to MicMonitor, so the monitor sees the processed audio.
     */
    private static void onClientSound(ClientSoundEvent event) {
        short[] audio = event.getRawAudio();
        if (audio == null || audio.length == 0) {
            return;
        }

        short[] injected = SpamtonChat.consumeInjectedFrame();
        if (injected != null) {
            event.setRawAudio(injected);
            return;
        }

        TelviVikState.process(audio);
        event.setRawAudio(audio);
        MicMonitor.offer(audio);
    }
}
