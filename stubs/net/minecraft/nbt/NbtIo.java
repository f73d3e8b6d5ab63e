// Stand-in for Minecraft's NbtIo, which cannot be had here.
// GZIP of type id, name, value. Compound: entries, TAG_END. List: element type, count, elements.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); write(tag, out);
        }
    }

    /** Throws on malformed input; never returns partial data. */
    public static CompoundTag readCompressed(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root is not a compound");
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag tag, DataOutputStream out) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.tags.entrySet()) {
                out.writeByte(entry.getValue().getId()); out.writeUTF(entry.getKey()); write(entry.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.getElementType()); out.writeInt(list.size());
            for (Tag element : list.tags) write(element, out);
        } else {
            Object value = ((ValueTag) tag).value();
            if (value instanceof Integer i) out.writeInt(i);
            else if (value instanceof Long l) out.writeLong(l);
            else if (value instanceof String s) out.writeUTF(s);
            else {
                out.writeInt(((int[]) value).length);
                for (int i : (int[]) value) out.writeInt(i);
            }
        }
    }

    // Nothing is sized from a stored count: a false one ends in EOFException, not out of memory.
    private static Tag read(int type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_INT: return new ValueTag(type, in.readInt());
            case Tag.TAG_LONG: return new ValueTag(type, in.readLong());
            case Tag.TAG_STRING: return new ValueTag(type, in.readUTF());
            case Tag.TAG_INT_ARRAY:
                IntStream.Builder ints = IntStream.builder();
                for (int i = count(in); i > 0; i--) ints.add(in.readInt());
                return new ValueTag(type, ints.build().toArray());
            case Tag.TAG_LIST:
                ListTag list = new ListTag();
                byte elementType = in.readByte();
                for (int i = count(in); i > 0; i--) list.add(read(elementType, in));
                return list;
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) compound.put(in.readUTF(), read(t, in));
                return compound;
            // Byte, short, float, double, byte-array and long-array tags, which Minecraft reads,
            // are refused here as unknown types.
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) throw new IOException("Negative count");
        return count;
    }
}
