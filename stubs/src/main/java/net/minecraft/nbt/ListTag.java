// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() { return TAG_LIST; }

    public byte getElementType() { return type; }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void add(int index, Tag tag) {
        // Only the first tag sets the element type, and later tags of another type are still
        // added, where Minecraft throws UnsupportedOperationException.
        if (type == TAG_END) type = tag.getId();
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag t = list.get(index);
        return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    public CompoundTag getCompound(int index) {
        Tag t = index >= 0 && index < list.size() ? list.get(index) : null;
        return t instanceof CompoundTag c ? c : new CompoundTag();
    }

    static ListTag readPayload(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        byte type = in.readByte();
        int n = in.readInt();
        tag.type = type;
        for (int i = 0; i < n; i++) tag.list.add(Tag.read(type, in));
        return tag;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
