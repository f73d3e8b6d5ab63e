// Stand-in for Minecraft's Registry, which cannot be had here: names mapped to values both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public <V extends T> V register(ResourceLocation name, V value) {
        // Values can be added at any time here, while Minecraft's built-in registries are frozen
        // after startup and refuse late registrations.
        if (byName.containsKey(name) || byValue.containsKey(value)) throw new IllegalStateException("Duplicate registration: " + name);
        byName.put(name, value);
        byValue.put(value, name);
        return value;
    }

    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public boolean containsKey(ResourceLocation name) { return byName.containsKey(name); }
    public T get(ResourceLocation name) { return byName.get(name); }
    public Set<ResourceLocation> keySet() { return byName.keySet(); }
}
