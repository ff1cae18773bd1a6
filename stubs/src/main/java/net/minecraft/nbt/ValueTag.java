// Part of the NBT stand-in: the numeric and array tags, kept as their raw values so a file round-trips.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ValueTag implements Tag {
    private final byte id;
    private final Object value;

    public ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() { return id; }

    public Object value() { return value; }

    static ValueTag readPayload(byte id, DataInput in) throws IOException {
        Object v = switch (id) {
            case TAG_BYTE -> in.readByte();
            case TAG_SHORT -> in.readShort();
            case TAG_INT -> in.readInt();
            case TAG_LONG -> in.readLong();
            case TAG_FLOAT -> in.readFloat();
            case TAG_DOUBLE -> in.readDouble();
            case TAG_BYTE_ARRAY -> { byte[] a = new byte[in.readInt()]; in.readFully(a); yield a; }
            case TAG_INT_ARRAY -> { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield a; }
            case TAG_LONG_ARRAY -> { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); yield a; }
            default -> throw new IOException("Unknown NBT tag id " + id);
        };
        return new ValueTag(id, v);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_BYTE_ARRAY -> { byte[] a = (byte[]) value; out.writeInt(a.length); out.write(a); }
            case TAG_INT_ARRAY -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case TAG_LONG_ARRAY -> { long[] a = (long[]) value; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IOException("Unknown NBT tag id " + id);
        }
    }

    /**
     * For array ids this prints Java's array type and hash code, while Minecraft's array tags
     * print their elements.
     */
    @Override
    public String toString() { return String.valueOf(value); }
}
