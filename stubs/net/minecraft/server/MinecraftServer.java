// Stand-in for Minecraft's MinecraftServer, which cannot be had here: one world folder, its levels and players.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final Thread thread = Thread.currentThread();
    private final Path world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands();

    /** Runs on the thread that makes it. */
    public MinecraftServer(Path world) { this.world = world; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }
    public PlayerList getPlayerList() { return players; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }

    /** The overworld keeps its data in world/data, other dimensions in world/dimensions/namespace/path/data. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, (key == Level.OVERWORLD ? world
                : world.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath())).resolve("data")));
    }

    /** Saves every level's data, then posts ServerStoppedEvent. */
    public void stopServer() {
        levels.values().forEach(level -> level.getDataStorage().save());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
