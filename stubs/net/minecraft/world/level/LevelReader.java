// Stand-in for Minecraft's LevelReader, which cannot be had here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    /** Build height runs from y -64 to 319. */
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() > 319; }
    /** Every chunk is loaded here. */
    default boolean hasChunkAt(BlockPos pos) { return true; }
}
