// Stand-in for Minecraft's RegistryFriendlyByteBuf, which cannot be had here: strings written and read in order.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

public class RegistryFriendlyByteBuf {
    private final Deque<String> strings = new ArrayDeque<>();

    /** Refuses a string longer than maxLength characters. */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        strings.addLast(value);
        return this;
    }

    public String readUtf(int maxLength) {
        String value = strings.removeFirst();
        if (value.length() > maxLength) throw new IllegalArgumentException("The received string is longer than " + maxLength);
        return value;
    }
}
