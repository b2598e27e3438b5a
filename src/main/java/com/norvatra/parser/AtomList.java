package com.norvatra.parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AtomList implements AtomParent {
    private final ArrayList atoms;

    /**
     * Reads top-level atoms in file order until the default factory returns null. That null ends
     * the loop and is never stored.
     */
    public AtomList(String str) throws java.io.IOException, com.norvatra.parser.InvalidFormatException {
        super();
        this.atoms = new ArrayList();
        RandomAccessFile randomAccessFile = new RandomAccessFile(str, "r");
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

    public Atom getChild(int i, int i2) {
        return AtomUtils.findChild(this.atoms, i, i2);
    }

    /**
     * Puts a newline between atoms but none before the first or after the last, so an empty list
     * gives "".
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        String str = "";
        int i = 0;
        while (i < this.atoms.size()) {
            stringBuffer.append(new StringBuilder(String.valueOf(str)).append(((Atom) this.atoms.get(i)).toString()).toString());
            i++;
            str = "\n";
        }
        return stringBuffer.toString();
    }
}
