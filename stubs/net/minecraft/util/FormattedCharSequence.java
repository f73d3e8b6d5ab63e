// Stand-in for Minecraft's FormattedCharSequence, which cannot be had here: one line of plain text.
package net.minecraft.util;

public record FormattedCharSequence(String text) { }
