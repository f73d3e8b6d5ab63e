// Stand-in for Minecraft's GuiEventListener, which cannot be had here.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** True when the click was handled. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
