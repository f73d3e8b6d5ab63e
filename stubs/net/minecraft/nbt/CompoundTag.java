// Stand-in for Minecraft's CompoundTag, which cannot be had here.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag tag) { return tags.put(key, Objects.requireNonNull(tag)); }
    public void putInt(String key, int value) { put(key, new ValueTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new ValueTag(TAG_LONG, value)); }
    public void putString(String key, String value) { put(key, new ValueTag(TAG_STRING, Objects.requireNonNull(value))); }

    /** As 4 ints, most significant first. */
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        put(key, new ValueTag(TAG_INT_ARRAY, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public Tag get(String key) { return tags.get(key); }

    /** Exact id match. */
    public boolean contains(String key, int type) {
        // Id 99 matches nothing here, while Minecraft's CompoundTag treats it as any numeric tag.
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    // Missing or mistyped keys give defaults.
    public int getInt(String key) { return value(key, TAG_INT) instanceof Integer i ? i : 0; }
    /**
     * Like getInt, this reads only its exact tag type, so a long stored as an int tag gives 0
     * here; Minecraft's numeric getters convert any numeric tag.
     */
    public long getLong(String key) { return value(key, TAG_LONG) instanceof Long l ? l : 0L; }
    public String getString(String key) { return value(key, TAG_STRING) instanceof String s ? s : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public boolean hasUUID(String key) { return value(key, TAG_INT_ARRAY) instanceof int[] a && a.length == 4; }

    /** Throws unless hasUUID(key). */
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("No UUID at " + key);
        int[] a = (int[]) value(key, TAG_INT_ARRAY);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    private Object value(String key, int id) {
        return tags.get(key) instanceof ValueTag v && v.id() == id ? v.value() : null;
    }
}
