/*
 * Reads a file as a flat sequence of top-level atoms and exposes them through the AtomParent child
 * accessors. The constructor asks the default factory for one atom after another until it returns
 * null, keeping the atoms in file order.
 */
package com.norvatra.parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AtomList implements AtomParent {
    private final ArrayList atoms;

    public AtomList(String path) throws IOException, InvalidFormatException {
        this.atoms = new ArrayList();
        RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
        Atom atom;
        do {
            atom = AtomFactory.DefaultFactory.createAtom(randomAccessFile);
            if (atom != null) {
                this.atoms.add(atom);
            }
        } while (atom != null);
    }

    public int getChildrenCount() {
        return this.atoms.size();
    }

    public Atom getChild(int index) {
        return (Atom) this.atoms.get(index);
    }

    /**
     * Lookup by type and index is delegated to AtomUtils.findChild over the same list.
     */
    public Atom getChild(int type, int index) {
        return AtomUtils.findChild(this.atoms, type, index);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        // The separator starts empty so the first atom has no leading newline, and every later
        // atom is preceded by "\n", giving one atom per line.
        String separator = "";
        int i = 0;
        while (i < this.atoms.size()) {
            stringBuffer.append(separator + this.atoms.get(i).toString());
            i++;
            separator = "\n";
        }
        return stringBuffer.toString();
    }
}
