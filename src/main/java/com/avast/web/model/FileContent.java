/*
 * Holds a download's file name, MIME type and bytes in final fields; the array is stored and
 * returned as given, without a copy.
 */
package com.avast.web.model;

/**
 * A file sent as a download.
 */
public class FileContent {

    private final String fileName;
    private final String mimeType;
    private final byte[] data;

    public FileContent(String fileName, String mimeType, byte[] data) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }
}
