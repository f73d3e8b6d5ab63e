// Stand-in for the Chronicles RP mod's profile network, which cannot be had here.
// Its client is a map: a SYNC sends the player's current profile there.
package pt.cronicasrp.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;

public final class ProfileNetwork {
    /** The profile each player's client last received. */
    public static final Map<UUID, CharacterProfile> CLIENT = new HashMap<>();

    private ProfileNetwork() {}

    public static void send(ServerPlayer player, int kind, String message) {
        if (kind != ProfilePackets.SYNC) throw new IllegalArgumentException("Unknown profile packet " + kind);
        CLIENT.put(player.getUUID(), player.getData(ModAttachments.PROFILE.get()));
    }
}
