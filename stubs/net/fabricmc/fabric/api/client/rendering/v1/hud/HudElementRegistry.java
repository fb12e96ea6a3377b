package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD element registry; the host draws the elements in order. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static synchronized Map<Identifier, HudElement> elements() {
        return new LinkedHashMap<>(ELEMENTS);
    }
}
