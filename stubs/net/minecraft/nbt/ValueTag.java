// Stand-in for Minecraft's int, long, string and int array tags, which cannot be had here.
package net.minecraft.nbt;

/** value: Integer, Long, String or int[], as id says. */
record ValueTag(int id, Object value) implements Tag {
    @Override
    public byte getId() { return (byte) id; }
}
