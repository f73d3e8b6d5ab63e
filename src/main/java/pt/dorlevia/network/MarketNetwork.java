/*
 * Registers two custom payloads with NeoForge and provides helpers to send them. Actions sent from
 * client to server go to MarketService for the sending player, and snapshots sent from server to
 * client go to MarketScreen. register must run in the payload registration event before either
 * send method is used.
 */
package pt.dorlevia.network;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.dorlevia.client.MarketScreen;
import pt.dorlevia.service.MarketService;

public final class MarketNetwork {
  private MarketNetwork() {}

  public static void register(RegisterPayloadHandlersEvent event) {
    // The string passed here is the version tag for every payload registered through this
    // registrar.
    PayloadRegistrar reg = event.registrar("2");
    reg.playToServer(MarketPackets.Action.TYPE, MarketPackets.Action.CODEC, (pkt, ctx) -> {
      Player player = ctx.player();
      // The operation name and the JSON text reach the service unparsed, and only for server-side
      // players.
      if (player instanceof ServerPlayer sp) MarketService.action(sp, pkt.operation(), pkt.json());
    });
    reg.playToClient(MarketPackets.Snapshot.TYPE, MarketPackets.Snapshot.CODEC,
        (pkt, ctx) -> ctx.enqueueWork(() -> MarketScreen.receive(pkt.json())));
  }

  public static void send(ServerPlayer player, String json) {
    PacketDistributor.sendToPlayer(player, new MarketPackets.Snapshot(json));
  }

  /**
   * The payload is turned into text here, and the Action codec caps that text at 2048 characters.
   */
  public static void send(String operation, JsonObject payload) {
    PacketDistributor.sendToServer(new MarketPackets.Action(operation, payload.toString()));
  }
}
