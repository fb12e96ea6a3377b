package de.maxhenkel.voicechat.api;

/** Stand-in for Simple Voice Chat's API handle; the mod calls none of it. */
public interface VoicechatApi {
}
