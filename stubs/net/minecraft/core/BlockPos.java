// Stand-in for Minecraft's BlockPos, which cannot be had here.
package net.minecraft.core;

/** An immutable block position. */
public final class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos relative(Direction direction, int distance) {
        return distance == 0 ? this : new BlockPos(x + direction.getStepX() * distance,
                y + direction.getStepY() * distance, z + direction.getStepZ() * distance);
    }
    public BlockPos relative(Direction direction) { return relative(direction, 1); }
    public BlockPos above() { return above(1); }
    public BlockPos above(int distance) { return relative(Direction.UP, distance); }
    public BlockPos below() { return below(1); }
    public BlockPos below(int distance) { return relative(Direction.DOWN, distance); }
    public BlockPos immutable() { return this; }

    /** 26 bits of x, 26 bits of z and 12 bits of y: unique for every position inside the world. */
    public long asLong() { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    @Override public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
