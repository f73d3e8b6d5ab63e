// Stand-in for Minecraft's EditBox, which cannot be had here: a value, its max length and a
// responder called when the value changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; setValue(value); }

    public void setValue(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // An unchanged value returns before the responder here; Minecraft's EditBox calls the
        // responder on every accepted setValue.
        if (cut.equals(value)) return;
        value = cut;
        if (responder != null) responder.accept(cut);
    }

    public void setBordered(boolean bordered) { }
    public void setTextColor(int color) { }
    public void setTextColorUneditable(int color) { }

    /**
     * Only the value's text is drawn here, with no border or cursor, unlike Minecraft's box.
     */
    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) { if (!value.isEmpty()) g.drawString(font, value, getX(), getY(), 0, false); }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
}
