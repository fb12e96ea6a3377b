package net.minecraft.client.gui;

/** Stand-in for the game's font: an 8-pixel sans-serif face that GuiGraphicsExtractor draws with. */
public final class Font {
    public final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
}
