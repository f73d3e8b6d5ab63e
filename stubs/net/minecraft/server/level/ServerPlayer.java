// Stand-in for Minecraft's ServerPlayer, which cannot be had here: it keeps the messages it receives.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<Component> chat = new ArrayList<>(), actionBar = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public boolean creative, spectator;
    public int permissionLevel;

    public ServerPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

    public void setServerLevel(ServerLevel level) { this.level = level; }
    /**
     * The permission level comes from the public field, not from the server's operator list as in
     * Minecraft.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, permissionLevel); }

    @Override public boolean isCreative() { return creative; }
    @Override public boolean isSpectator() { return spectator; }
    /**
     * Messages are only kept in these lists, unlike Minecraft, which sends them to the client.
     */
    public void sendSystemMessage(Component message) { chat.add(message); }
    @Override public void displayClientMessage(Component message, boolean overlay) { (overlay ? actionBar : chat).add(message); }
}
