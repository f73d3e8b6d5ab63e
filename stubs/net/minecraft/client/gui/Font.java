// Stand-in for Minecraft's Font, which cannot be had here.
// Every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR = 6;

    public int width(String text) { return text.length() * CHAR; }
    public int width(Component text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / CHAR)); }

    /** A word too long for a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Lines are counted in characters (maxWidth / 6, at least 1) and break only at single
        // spaces; Minecraft's Font measures each glyph's width and keeps each line's styles.
        int max = Math.max(1, maxWidth / CHAR);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                for (; word.length() > max; word = word.substring(max)) {
                    if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
                    line = "";
                    lines.add(new FormattedCharSequence(word.substring(0, max)));
                }
                String joined = line.isEmpty() ? word : line + " " + word;
                if (joined.length() <= max) line = joined;
                else { lines.add(new FormattedCharSequence(line)); line = word; }
            }
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }
}
