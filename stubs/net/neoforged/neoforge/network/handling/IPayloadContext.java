// Stand-in for NeoForge's IPayloadContext, which cannot be had here.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The connected player whose connection carried the payload. */
    Player player();

    /** Runs the work at once: the stand-in has one thread. */
    default void enqueueWork(Runnable work) { work.run(); }
}
