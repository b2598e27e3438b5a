/*
 * Parses the sample description atom. After the superclass reads the header, a 4-byte entry count
 * is read and the factory builds up to that many entries, reducing a shared count of remaining
 * bytes as it goes. The entries act as children for lookups, are written back with a fresh count,
 * and are printed indented beneath the atom's own line.
 */
package com.norvatra.parser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class StsdAtom extends Atom implements AtomParent {
    private ArrayList entries;

    public StsdAtom(int size, RandomAccessFile randomAccessFile, AtomFactory atomFactory) throws IOException, InvalidFormatException {
        // 1937011556 is the 'stsd' box type
        super(1937011556, size, true, randomAccessFile);
        this.entries = new ArrayList();
        int entryCount = randomAccessFile.readInt();
        // bytes left for the entries, shared with the factory across all entries
        int[] remaining = new int[]{(size - 12) - 4};
        // The loop stops at entryCount or when the byte budget runs out, whichever comes first.
        // For example, size 100 leaves 100 - 12 - 4 = 84 bytes for the entries.
        for (int i = 0; i < entryCount && remaining[0] > 0; i++) {
            Atom entry = atomFactory.createAtom(randomAccessFile, remaining);
            // Null results are dropped, so getChildrenCount can be lower than the count read from
            // the file.
            if (entry != null) {
                this.entries.add(entry);
            }
        }
    }

    public void writeFields(DataOutputStream dataOutputStream) throws IOException {
        // The count written is the list size rather than the value read, so it always matches the
        // entries that follow.
        dataOutputStream.writeInt(this.entries.size());
        for (int i = 0; i < this.entries.size(); i++) {
            ((Atom) this.entries.get(i)).write(dataOutputStream);
        }
    }

    public int getChildrenCount() {
        return this.entries.size();
    }

    public Atom getChild(int index) {
        return (Atom) this.entries.get(index);
    }

    public Atom getChild(int type, int index) {
        return AtomUtils.findChild(this.entries, type, index);
    }

    public String toString(String indent) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(super.toString(indent));
        for (int i = 0; i < this.entries.size(); i++) {
            stringBuffer.append("\n");
            // Each nesting level adds two spaces of indent to the entries beneath this atom.
            stringBuffer.append(((Atom) this.entries.get(i)).toString(indent + "  "));
        }
        return stringBuffer.toString();
    }

    public String toString() {
        return toString("");
    }
}
