// Stand-in for Minecraft's NarrationElementOutput, which cannot be had here. Nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput { }
