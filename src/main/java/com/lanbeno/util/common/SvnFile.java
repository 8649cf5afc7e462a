package com.lanbeno.util.common;

/**
 * A changed path of an SVN repository and the author of its revision. Two are equal when their file
 * names are.
 */
public class SvnFile {
    private String fileName;
    private String author;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean equals(Object obj) {
        return obj instanceof SvnFile && fileName.equals(((SvnFile) obj).fileName);
    }

    public int hashCode() {
        return fileName.hashCode();
    }
}
