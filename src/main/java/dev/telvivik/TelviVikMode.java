/*
 * Lists the voice effect modes. Each mode has an id used by byId and logging, translation keys for
 * its full and menu names, and a display colour. Declaration order matters: next follows it and
 * wraps, and the settings screen lays out its buttons in it.
 */
package dev.telvivik;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public enum TelviVikMode {
    NORMAL("normal", "telvivik.mode.normal", "telvivik.mode.normal", 0xFF7CFC7C),
    BAD("bad", "telvivik.mode.bad", "telvivik.mode.bad", 0xFFFFC04D),
    TERRIBLE("terrible", "telvivik.mode.terrible", "telvivik.mode.terrible", 0xFFFF6B6B),
    SPAMTON("spamton", "telvivik.mode.spamton", "telvivik.mode.spamton", 0xFFFF4FD8),
    BILL("bill", "telvivik.mode.bill", "telvivik.mode.bill.short", 0xFFFFD23F);

    /**
     * Cached once so that next and byId do not clone values() on each call.
     */
    private static final TelviVikMode[] VALUES = values();
    private final String id;
    private final String translationKey;
    /**
     * BILL uses a separate, shorter key here for the menu button; the other modes reuse their full
     * key.
     */
    private final String menuTranslationKey;
    private final int color;

    TelviVikMode(String id, String translationKey, String menuTranslationKey, int color) {
        this.id = id;
        this.translationKey = translationKey;
        this.menuTranslationKey = menuTranslationKey;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    public Component getMenuName() {
        return Component.translatable(menuTranslationKey);
    }

    /**
     * The description key is built from the id, so each id needs a matching "telvivik.desc.<id>"
     * entry.
     */
    public Component getDescription() {
        return Component.translatable("telvivik.desc." + id);
    }

    public int getColor() {
        return color;
    }

    public TelviVikMode next() {
        // Steps to the following constant and wraps, so BILL.next() gives NORMAL.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    public static Optional<TelviVikMode> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }

        // Input is trimmed and lowercased with Locale.ROOT, so " Bad " matches BAD on any system
        // locale. Unknown ids give an empty Optional, as null does.
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (TelviVikMode mode : VALUES) {
            if (mode.id.equals(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }

}
