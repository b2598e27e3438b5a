/*
 * A container atom whose body starts with eight bytes of fixed fields, followed by child atoms.
 * The constructor reads the header through the superclass, then the fields, then the children.
 * write emits the same three parts in the same order, so the layout round-trips.
 */
package com.norvatra.parser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SampleEntry extends ContainerAtom {
    private int dataReferenceIndex;

    SampleEntry(int type, int size, RandomAccessFile randomAccessFile, AtomFactory atomFactory) throws IOException, InvalidFormatException {
        super(type, size, false, randomAccessFile);
        // getFieldsSize is called from the constructor, so an override runs before the subclass's
        // own fields are set and must not depend on them.
        int fieldsSize = getFieldsSize();
        readFields(randomAccessFile);
        // Children get the size minus 8 header bytes minus the field bytes; for example, a
        // 100-byte entry leaves 100 - 8 - 8 = 84 bytes.
        readChildren(atomFactory, randomAccessFile, (size - 8) - fieldsSize);
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        writeHeader(dataOutputStream);
        writeFields(dataOutputStream);
        writeChildren(dataOutputStream);
    }

    protected void readFields(RandomAccessFile randomAccessFile) throws IOException {
        // The six skipped bytes are written back as zeros by writeFields, so their original values
        // are not kept.
        randomAccessFile.skipBytes(6);
        this.dataReferenceIndex = randomAccessFile.readUnsignedShort();
    }

    protected void writeFields(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(new byte[6]);
        dataOutputStream.writeShort(this.dataReferenceIndex);
    }

    protected int getFieldsSize() {
        return 8;
    }
}
