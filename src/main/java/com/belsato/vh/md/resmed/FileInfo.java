package com.belsato.vh.md.resmed;

/**
 * Attributes of a file used to compute its hash code.
 */
public final class FileInfo {
    /** the path. */
    String path;

    /** the lastModified. */
    long lastModified;

    /** if directory then true, file then false. */
    boolean directory;

    /** the length. */
    long length;

}
