// Stand-in for Minecraft's EntityBlock, which cannot be had here: a block that holds a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
