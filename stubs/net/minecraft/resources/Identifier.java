package net.minecraft.resources;

/** Stand-in for the game's namespaced identifier. */
public record Identifier(String namespace, String path) {
    /**
     * Unlike the game, invalid namespace or path characters are not rejected.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
