// Stand-in for Minecraft's PushReaction, which cannot be had here. No piston moves blocks.
package net.minecraft.world.level.material;

public enum PushReaction {
    BLOCK
}
