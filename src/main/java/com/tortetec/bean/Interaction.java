package com.tortetec.bean;

/**
 * A message from a fragment to its activity. Type 1 carries the recording state
 * (new Interaction(1, true/false)); types 2 and 3 carry a display value (resolution, sound,
 * double-record or photo size text).
 */
public class Interaction {
    private final int type;
    private final boolean recording;
    private final String value;

    public Interaction(int type, boolean recording) {
        this.type = type;
        this.recording = recording;
        this.value = null;
    }

    public Interaction(int type, String value) {
        this.type = type;
        this.recording = false;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    /** The recording state of a type 1 message; false for the other types. */
    public boolean isRecording() {
        return recording;
    }

    /** The text of a type 2 or 3 message; null for type 1. */
    public String getValue() {
        return value;
    }
}
