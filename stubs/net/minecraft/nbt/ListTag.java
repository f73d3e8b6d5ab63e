// Stand-in for Minecraft's ListTag, which cannot be had here.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() { return TAG_LIST; }

    /** Elements share one type; another type is refused. */
    public boolean add(Tag tag) {
        if (!isEmpty() && tag.getId() != getElementType()) throw new IllegalArgumentException("Mixed types");
        return tags.add(tag);
    }

    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public CompoundTag getCompound(int index) { return tags.get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The id of the elements, 0 when empty. */
    public byte getElementType() { return tags.isEmpty() ? TAG_END : tags.get(0).getId(); }
}
