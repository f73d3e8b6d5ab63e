/*
 * Defines the two market payload records and their wire codecs. Each record is written as
 * length-capped UTF strings and is identified by an id under the "dorlevia" namespace.
 */
package pt.dorlevia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MarketPackets {
  private MarketPackets() {}

  public record Action(String operation, String json) implements CustomPacketPayload {
    /**
     * Both sides must register this same id so the payload can be matched to its codec.
     */
    public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dorlevia", "action"));
    /**
     * Writing and reading must use the same field order and the same caps: 24 for the operation
     * and 2048 for the JSON.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
        (b, p) -> { b.writeUtf(p.operation, 24); b.writeUtf(p.json, 2048); },
        b -> new Action(b.readUtf(24), b.readUtf(2048)));
    @Override public Type<Action> type() { return TYPE; }
  }

  public record Snapshot(String json) implements CustomPacketPayload {
    public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dorlevia", "snapshot"));
    /**
     * Snapshots allow up to 32768 characters of JSON, far more than the 2048 allowed for actions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
        (b, p) -> b.writeUtf(p.json, 32768), b -> new Snapshot(b.readUtf(32768)));
    @Override public Type<Snapshot> type() { return TYPE; }
  }
}
