package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's screen: size, widgets, drawing (background, then widgets in the order
 * added) and clicks, which go to the first added child under the pointer, as in the game.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<Button> renderables = new ArrayList<>();
    private final List<Button> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and lays it out anew, as the game does on opening and on resize. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        return addWidget(addRenderableOnly(widget));
    }

    protected <T extends Button> T addRenderableOnly(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected <T extends Button> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Button widget : renderables) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Presses the first added child under the pointer, if any. */
    public void mouseClicked(double mouseX, double mouseY) {
        // Unlike the game, there is no mouse button, focus or drag, and no result saying a child
        // took the click.
        for (Button child : children) {
            if (child.isMouseOver(mouseX, mouseY)) {
                child.onPress();
                return;
            }
        }
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }
}
