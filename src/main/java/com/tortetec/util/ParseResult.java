package com.tortetec.util;

import java.util.ArrayList;

/**
 * One parsed camera reply: the Status text, the Value (or String) text and, for file lists, the
 * files. Built by nvtkit.CameraCommand.
 */
public class ParseResult {
    private String status;
    private String string;
    private ArrayList<FileItem> fileItemList;

    public ParseResult(String status, String string, ArrayList<FileItem> fileItemList) {
        this.status = status;
        this.string = string;
        this.fileItemList = fileItemList;
    }

    /**
     * Status text of the reply ("0" = ok). A reply without a Status element (a plain list) gives
     * "0".
     */
    public String getStatus() {
        return status;
    }

    /**
     * Value text of the reply, or its String element when there is no Value; null when neither.
     */
    public String getString() {
        return string;
    }

    /**
     * Files of a file-list reply in reply order; null when the reply held no file list.
     */
    public ArrayList<FileItem> getFileItemList() {
        return fileItemList;
    }
}
