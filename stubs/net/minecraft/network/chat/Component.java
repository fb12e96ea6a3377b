package net.minecraft.network.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's text component: a translation key with arguments, resolved against the
 * loaded language when read.
 */
public interface Component {
    /** The loaded language: the game's own keys plus those the example host loads from lang files. */
    Map<String, String> LANGUAGE = new ConcurrentHashMap<>(Map.of("gui.done", "Done"));

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The translated text with its arguments filled in, or the key itself when untranslated. */
    String getString();

    MutableComponent copy();
}
