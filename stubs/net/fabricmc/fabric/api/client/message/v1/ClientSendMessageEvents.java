package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's outgoing chat events. */
public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>();

    private ClientSendMessageEvents() {}

    public interface Chat {
        void onSendChatMessage(String message);
    }
}
