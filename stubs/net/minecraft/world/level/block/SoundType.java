// Stand-in for Minecraft's SoundType, which cannot be had here. No sound plays.
package net.minecraft.world.level.block;

public enum SoundType {
    WOOD
}
