// Stand-in for Minecraft's Screen, which cannot be had here.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /**
     * This rebuilds the widgets on every call, while Minecraft's screen runs init() only on the
     * first open and repositions its widgets on later calls.
     */
    public final void init(Minecraft minecraft, int width, int height) { this.minecraft = minecraft; font = minecraft.font; this.width = width; this.height = height; rebuildWidgets(); }

    protected void init() { }

    protected void rebuildWidgets() { setFocused(null); children.clear(); init(); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    public List<? extends GuiEventListener> children() { return Collections.unmodifiableList(children); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void tick() { }
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) widget.render(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** The first child that handles the click gets the focus, unless the click rebuilt the screen. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Minecraft's screen also starts dragging when the left button clicks a child; nothing
        // here tracks dragging.
        for (AbstractWidget child : List.copyOf(children)) if (child.mouseClicked(mouseX, mouseY, button)) {
            if (children.contains(child)) setFocused(child);
            return true;
        }
        return false;
    }
}
