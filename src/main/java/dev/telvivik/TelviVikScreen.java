/*
 * Builds the settings screen: a centred panel whose layout positions are computed in init, stored
 * in fields and then read by extractBackground to paint the panel, headings, dividers and hints
 * beneath the widgets. Each custom button reads TelviVikState while drawing, so it reflects
 * changes made elsewhere, such as the cycle key, without a rebuild. Clicks write straight to
 * TelviVikState, which persists them; the screen keeps no copy of the settings. Closing shows the
 * screen it was opened from.
 */
package dev.telvivik;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TelviVikScreen extends Screen {
    /**
     * Colour constants are packed ARGB ints as the fill and text calls take them; PANEL_BG is the
     * only one that is not fully opaque.
     */
    private static final int ACCENT = 0xFF5AC8FA;
    private static final int PANEL_BG = 0xF0191922;
    private static final int PANEL_BORDER = 0xFF32324A;
    private static final int ROW_BG = 0xFF22222E;
    private static final int ROW_BG_HOVER = 0xFF2B2B3A;
    private static final int ROW_BORDER = 0xFF34344A;
    private static final int TEXT = 0xFFE8E8F0;
    private static final int TEXT_DIM = 0xFF9A9AB0;
    private static final int GREEN = 0xFF54E08A;
    private static final int RED = 0xFFE05A6A;

    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    /**
     * Layout positions in GUI pixels. init fills them and extractBackground reads them, so they
     * hold nothing useful before init runs.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int contentX;
    private int contentW;
    private int titleY;
    private int subtitleY;
    private int divider1Y;
    private int section1Y;
    private int gridTop;
    private int divider2Y;
    private int section2Y;
    private int toggleY;
    private int doneY;
    private int rowH;
    /**
     * True when the panel is shorter than 250 px, which tightens the vertical spacing.
     */
    private boolean compact;

    public TelviVikScreen(Screen parent) {
        super(Component.translatable("screen.telvivik.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is capped at 420x280 and keeps an 8 px margin on each side. On a 300x240 GUI
        // it becomes 284x224, and since 224 is under 250 the layout is compact.
        panelW = Math.min(420, this.width - 16);
        panelH = Math.min(280, this.height - 16);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        compact = panelH < 250;

        // Content is inset 20 px on both sides, so its right edge is panelX + panelW - 20, the
        // same edge the header toggle ends at.
        contentX = panelX + 20;
        contentW = panelW - 40;

        // Worked non-compact example with panelY 0: titleY 14, subtitleY 32, divider1Y 48,
        // section1Y 56, gridTop 71.
        titleY = panelY + (compact ? 10 : 14);
        subtitleY = titleY + 18;
        divider1Y = panelY + (compact ? 42 : 48);
        section1Y = divider1Y + 8;
        gridTop = section1Y + 15;
        rowH = compact ? 19 : 23;
        int rowGap = compact ? 3 : 4;
        int colGap = 8;
        // Two columns share the content width minus one gap; with contentW 380 each column is 186
        // px.
        int colW = (contentW - colGap) / 2;

        TelviVikMode[] modes = TelviVikMode.values();
        // Modes fill the grid two per row in declaration order. When the count is odd, the last
        // mode spans the full width, so with five modes BILL (index 4) sits alone on row 2,
        // contentW wide.
        for (int i = 0; i < modes.length; i++) {
            int row = i / 2;
            int col = i % 2;
            boolean lastOdd = i == modes.length - 1 && modes.length % 2 == 1;
            int buttonWidth = lastOdd ? contentW : colW;
            int x = lastOdd ? contentX : contentX + col * (colW + colGap);
            int y = gridTop + row * (rowH + rowGap);

            TelviVikMode mode = modes[i];
            // The lambda captures this iteration's mode. setMode also re-enables the effect.
            addRenderableWidget(new ModeButton(x, y, buttonWidth, rowH, mode, button -> TelviVikState.setMode(mode)));
        }

        // Assumes three rows, which is what five modes at two per row give. Non-compact with
        // gridTop 71, this is 71 + 69 + 8 = 148, so divider2Y is 160, section2Y 167 and toggleY
        // 181.
        int gridBottom = gridTop + 3 * rowH + 2 * rowGap;
        divider2Y = gridBottom + (compact ? 8 : 12);
        section2Y = divider2Y + 7;
        toggleY = section2Y + 14;
        // The toggle row is 2 px taller than a mode row.
        int toggleRowH = rowH + 2;

        // Drawn before the test button but takes clicks after it, as the button sits inside the row.
        SpamtonToggleRow toggleRow = addRenderableOnly(new SpamtonToggleRow(contentX, toggleY, contentW, toggleRowH));

        int testW = 52;
        int testH = 16;
        int switchW = 38;
        // Right-aligned so that it ends 8 px left of the row's switch, which itself sits 8 px from
        // the row edge. With contentW 380, testX is contentX + 380 - 38 - 16 - 52 = contentX +
        // 274. switchW must equal the 38 used in SpamtonToggleRow.
        int testX = contentX + contentW - switchW - 8 - 8 - testW;
        // Centres the 16 px button vertically within the row.
        int testY = toggleY + (toggleRowH - testH) / 2;
        addRenderableWidget(new StyledButton(testX, testY, testW, testH,
                Component.translatable("screen.telvivik.test"),
                button -> SpamtonChat.speak("NOW'S YOUR CHANCE TO BE A BIG SHOT"),
                ACCENT, false));
        addWidget(toggleRow);

        // 72 px wide and starting 92 px from the panel's right edge, so it ends 20 px inside,
        // level with the content edge.
        int headerToggleX = panelX + panelW - 92;
        addRenderableWidget(new HeaderToggle(headerToggleX, panelY + 14, 72, 18));

        // Done sits 30 px (26 when compact) above the panel bottom and is centred on the panel. It
        // shrinks to 100 px on panels narrower than 380.
        doneY = panelY + panelH - (compact ? 26 : 30);
        int doneW = panelW < 380 ? 100 : 130;
        addRenderableWidget(new StyledButton(panelX + panelW / 2 - doneW / 2, doneY, doneW, 22,
                Component.translatable("gui.done"), button -> onClose(), ACCENT, true));

        int monitorW = 76;
        // The monitor toggle shares the Done row, left-aligned to the content.
        addRenderableWidget(new MonitorToggle(contentX, doneY, monitorW, 22));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;

        // Paint order sets the look, since later fills cover earlier ones: full-screen dim and
        // gradient, then the panel shadow offset by 4,6, a faint 1 px ring, the body, its inner
        // gradient, the border and a 2 px accent strip on top.
        graphics.fill(0, 0, this.width, this.height, 0xC0101018);
        graphics.fillGradient(0, 0, this.width, this.height, 0x20000000, 0x90000000);

        graphics.fill(panelX + 4, panelY + 6, panelX + panelW + 4, panelY + panelH + 6, 0x70000000);
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0x205AC8FA);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);
        graphics.fillGradient(panelX + 1, panelY + 2, panelX + panelW - 1, panelY + panelH - 1, 0x221E1E30, 0x00101018);
        graphics.outline(panelX, panelY, panelW, panelH, PANEL_BORDER);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 2, ACCENT);

        graphics.centeredText(font, Component.translatable("screen.telvivik.brand"),
                this.width / 2, titleY, ACCENT);
        graphics.centeredText(font, Component.translatable("screen.telvivik.subtitle"),
                this.width / 2, subtitleY, TEXT_DIM);

        graphics.fill(contentX, divider1Y, contentX + contentW, divider1Y + 1, 0x303A3A4E);
        drawSection(graphics, "screen.telvivik.section.mic", section1Y);

        graphics.fill(contentX, divider2Y, contentX + contentW, divider2Y + 1, 0x303A3A4E);
        drawSection(graphics, "screen.telvivik.section.spamton", section2Y);

        // The hint sits under the toggle row. That row is rowH + 2 tall, so rowH + 6 leaves a 4 px
        // gap.
        graphics.text(font, Component.translatable("screen.telvivik.spamton.hint"),
                contentX, toggleY + rowH + 6, TEXT_DIM, false);

        // Placed 36 px in from the panel's right edge, on the Done row.
        graphics.text(font, Component.translatable("screen.telvivik.esc"),
                panelX + panelW - 36, doneY + 7, 0x60808090, false);
    }

    /**
     * Draws a 3x9 accent bar at the content edge, with the heading 8 px to its right.
     */
    private void drawSection(GuiGraphicsExtractor graphics, String key, int y) {
        graphics.fill(contentX, y, contentX + 3, y + 9, ACCENT);
        graphics.text(Minecraft.getInstance().font, Component.translatable(key),
                contentX + 8, y, TEXT_DIM, false);
    }

    @Override
    public void onClose() {
        // Without a Minecraft instance, closing does nothing.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * A mode button drawn by hand. Selection is read from TelviVikState on every frame rather than
     * stored, so the highlight also follows the cycle key and commands.
     */
    private static final class ModeButton extends Button {
        private final TelviVikMode mode;

        private ModeButton(int x, int y, int width, int height, TelviVikMode mode, OnPress onPress) {
            super(x, y, width, height, mode.getMenuName(), onPress, DEFAULT_NARRATION);
            this.mode = mode;
            this.setTooltip(Tooltip.create(mode.getDescription()));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = TelviVikState.getMode() == mode;
            boolean hovered = this.isHovered();
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();
            int accent = mode.getColor();

            // A selected row keeps the mode colour's RGB and replaces its top byte with 0x33 for a
            // faint tint; BAD's 0xFFFFC04D becomes 0x33FFC04D.
            int background = selected ? (accent & 0x00FFFFFF) | 0x33000000
                    : hovered ? ROW_BG_HOVER : ROW_BG;
            graphics.fill(x, y, x + width, y + height, background);
            graphics.outline(x, y, width, height, selected || hovered ? accent : ROW_BORDER);
            // A 3 px stripe on the left edge marks the selected mode in its own colour.
            graphics.fill(x, y, x + 3, y + height, selected ? accent : ROW_BORDER);

            // withStyle changes the component it is called on, so the copy is styled.
            MutableComponent label = mode.getMenuName().copy();
            if (selected) {
                label.withStyle(ChatFormatting.BOLD);
            }
            // (height - 8) / 2 centres text treated as 8 px tall; with rowH 23 the text starts 7
            // px down.
            graphics.text(Minecraft.getInstance().font, label, x + 10, y + (height - 8) / 2,
                    selected ? TEXT : 0xFFB8B8C8, false);

            if (selected) {
                // A 4x4 marker 8 px from the right edge, vertically centred.
                graphics.fill(x + width - 12, y + height / 2 - 2, x + width - 8, y + height / 2 + 2, accent);
            }
        }
    }

    /**
     * A full-width row whose click flips the chat setting in TelviVikState and then passes the new
     * value to SpamtonChat. The whole row takes clicks, switch graphic included, except where the
     * test button covers it.
     */
    private static final class SpamtonToggleRow extends Button {
        private SpamtonToggleRow(int x, int y, int width, int height) {
            super(x, y, width, height, Component.translatable("screen.telvivik.spamton.row"),
                    button -> {
                        boolean enabled = TelviVikState.toggleSpamtonChat();
                        SpamtonChat.onSpamtonChatToggled(enabled);
                    }, DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.translatable("screen.telvivik.spamton.hint")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = TelviVikState.isSpamtonChatEnabled();
            boolean hovered = this.isHovered();
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();

            graphics.fill(x, y, x + width, y + height, on ? 0xFF1D3328 : hovered ? ROW_BG_HOVER : ROW_BG);
            graphics.outline(x, y, width, height, on ? GREEN : ROW_BORDER);

            graphics.text(Minecraft.getInstance().font, this.getMessage(), x + 10, y + (height - 8) / 2,
                    on ? TEXT : 0xFFB8B8C8, false);

            int switchW = 38;
            int switchH = 16;
            // The switch graphic is right-aligned 8 px from the row edge; init repeats its 38 px
            // width to place the test button.
            int sx = x + width - switchW - 8;
            int sy = y + (height - switchH) / 2;
            graphics.fill(sx, sy, sx + switchW, sy + switchH, on ? 0xFF24523C : 0xFF343440);
            graphics.outline(sx, sy, switchW, switchH, on ? GREEN : 0xFF4A4A5A);
            int knob = switchH - 4;
            // The knob is a 12 px square with 2 px padding, at the right end when on and the left
            // end when off.
            int knobX = on ? sx + switchW - knob - 2 : sx + 2;
            graphics.fill(knobX, sy + 2, knobX + knob, sy + switchH - 2, 0xFFFFFFFF);
        }
    }

    /**
     * Master on/off switch. When off, TelviVikState still runs audio through the DSP, but in
     * NORMAL mode.
     */
    private static final class HeaderToggle extends Button {
        private HeaderToggle(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(),
                    button -> TelviVikState.toggleEnabled(), DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.translatable("screen.telvivik.hint")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = TelviVikState.isEnabled();
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();

            graphics.fill(x, y, x + width, y + height, on ? 0xFF23402F : 0xFF2A2A38);
            graphics.outline(x, y, width, height, on ? GREEN : ROW_BORDER);

            Component state = Component.translatable(on ? "screen.telvivik.on" : "screen.telvivik.off");
            graphics.text(Minecraft.getInstance().font, state, x + 8, y + (height - 8) / 2,
                    on ? GREEN : TEXT_DIM, false);

            int switchW = 30;
            int switchH = 14;
            int sx = x + width - switchW - 6;
            int sy = y + (height - switchH) / 2;
            graphics.fill(sx, sy, sx + switchW, sy + switchH, on ? GREEN : 0xFF3A3A46);

            int knob = switchH - 4;
            // Same knob rule as the chat row, on a smaller 30x14 track.
            int knobX = on ? sx + switchW - knob - 2 : sx + 2;
            graphics.fill(knobX, sy + 2, knobX + knob, sy + switchH - 2, 0xFFFFFFFF);
        }
    }

    /**
     * Flips the mic monitor setting and calls MicMonitor.clear when it turns off.
     */
    private static final class MonitorToggle extends Button {
        private MonitorToggle(int x, int y, int width, int height) {
            super(x, y, width, height, Component.translatable("screen.telvivik.monitor"),
                    button -> {
                        boolean enabled = TelviVikState.toggleMicMonitor();
                        if (!enabled) MicMonitor.clear();
                    }, DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.translatable("screen.telvivik.monitor.tooltip")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = TelviVikState.isMicMonitorEnabled();
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();

            graphics.fill(x, y, x + width, y + height, on ? 0xFF23402F : ROW_BG);
            graphics.outline(x, y, width, height, on ? GREEN : ROW_BORDER);

            graphics.text(Minecraft.getInstance().font, this.getMessage(), x + 8, y + (height - 8) / 2,
                    on ? GREEN : TEXT_DIM, false);

            int switchW = 30;
            int switchH = 14;
            int sx = x + width - switchW - 6;
            int sy = y + (height - switchH) / 2;
            graphics.fill(sx, sy, sx + switchW, sy + switchH, on ? GREEN : 0xFF3A3A46);
            int knob = switchH - 4;
            int knobX = on ? sx + switchW - knob - 2 : sx + 2;
            graphics.fill(knobX, sy + 2, knobX + knob, sy + switchH - 2, 0xFFFFFFFF);
        }
    }

    /**
     * A flat button in one accent colour. When filled it draws an accent background with dark
     * text; otherwise it draws a dark background with accent text. Both variants lighten on hover.
     */
    private static final class StyledButton extends Button {
        private final int accent;
        private final boolean filled;

        private StyledButton(int x, int y, int width, int height, Component message, OnPress onPress, int accent, boolean filled) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.accent = accent;
            this.filled = filled;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();
            int background;
            int textColor;

            if (filled) {
                background = isHovered() ? 0xFF7AD8FF : accent;
                textColor = 0xFF101018;
            } else {
                background = isHovered() ? 0xFF2F2F40 : ROW_BG;
                textColor = accent;
            }

            graphics.fill(x, y, x + width, y + height, background);
            graphics.outline(x, y, width, height, accent);
            graphics.centeredText(Minecraft.getInstance().font, getMessage(),
                    x + width / 2, y + (height - 8) / 2, textColor);
        }
    }
}
