package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for the game's mutable text component; bold is the one style the mod sets. */
public final class MutableComponent implements Component {
    private final String key;
    private final Object[] args;
    private boolean bold;

    MutableComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Only BOLD is kept and any other formatting is ignored in this stub, unlike Minecraft,
        // where withStyle applies every ChatFormatting to the component's style.
        bold |= formatting == ChatFormatting.BOLD;
        return this;
    }

    public boolean isBold() {
        return bold;
    }

    @Override
    public String getString() {
        String format = LANGUAGE.getOrDefault(key, key);
        if (args.length == 0) {
            return format;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        return String.format(format, resolved);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(key, args);
        copy.bold = bold;
        return copy;
    }
}
