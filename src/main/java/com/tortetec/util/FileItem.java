/*
 * Plain holder for one file's name, path, size, time code, time and attributes, all kept as
 * strings.
 */
package com.tortetec.util;

public class FileItem {
    public String NAME;
    public String FPATH;
    public String SIZE;
    public String TIMECODE;
    public String TIME;
    public String ATTR;
    /**
     * Stores each argument as given, with no parsing, trimming or null checks.
     */
    public FileItem(String name, String fpath, String size, String timecode, String time, String attr){
        NAME = name;
        FPATH = fpath;
        SIZE = size;
        TIMECODE = timecode;
        TIME = time;
        ATTR = attr;
    }
}
