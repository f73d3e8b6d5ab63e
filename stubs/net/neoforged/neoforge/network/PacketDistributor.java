// Stand-in for NeoForge's PacketDistributor, which cannot be had here: one client, connected as one ServerPlayer
// (or none: then nothing is delivered).
// Every payload crosses its registered codec before the other side's handler runs.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static ServerPlayer client;

    private PacketDistributor() {}

    /** Host side: the player whose client is connected (null for none). */
    public static void connect(ServerPlayer player) { client = player; }

    public static void sendToServer(CustomPacketPayload payload) { deliver(payload, true); }

    /** Reaches the client only when the player is the connected one. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player != null && player == client) deliver(payload, false);
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (client == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        ServerPlayer player = client;
        registration.handler().handle(registration.codec().decode(buffer), () -> player);
    }
}
