// Stand-in for Minecraft's ServerLevel, which cannot be had here.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        // Gets an empty anonymous lookup provider, not the server's registry access as in
        // Minecraft.
        this.dataStorage = new DimensionDataStorage(dataFolder, new HolderLookup.Provider() {});
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
