// Stand-in for NeoForge's FML ModList, which cannot be had here.
// The host's part says which mods count as loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Host side: the ids of the loaded mods, in load order. */
    public Set<String> ids() { return Set.copyOf(loaded); }

    /** Host side: marks a mod loaded or unloaded. */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) loaded.add(modId); else loaded.remove(modId);
    }
}
