// Stand-in for Minecraft's block state Property, which cannot be had here: a name and its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }

    public List<T> getPossibleValues() { return values; }
    @Override public String toString() { return name; }
}
