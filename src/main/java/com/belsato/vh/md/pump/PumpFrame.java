package com.belsato.vh.md.pump;

/**
 * One row of a pump memory-record table built by {@link PumpRecordTables}: which record to read,
 * with which command byte, in which sizes and steps. Immutable.
 */
public final class PumpFrame {

    public final String name;
    /** Command byte of the read request; 0 for a "Reconnect" row. */
    public final byte command;
    /** Bytes read per request. */
    public final int blockSize;
    /** Bytes of record data in one block. */
    public final int recordSize;
    /** Index of the first record read; -1 in every row. */
    public final int startIndex;
    /** Index the last read starts at: a multiple of step below recordCount. */
    public final int lastIndex;
    public final int recordCount;
    /** Records fetched per request (1, 8 or 20). */
    public final int step;
    /** True in the rows whose step is above 1. */
    public final boolean blockRead;
    /** The next two flags have no reader in the tree: false for the multi-record settings rows
     * and "Reconnect", true otherwise; and false in every row. */
    public final boolean flag2;
    public final boolean flag3;
    /** Record type: the command byte minus 8, -1 for a "Reconnect" row. */
    public final int recordType;

    public PumpFrame(String name, byte command, int blockSize, int recordSize, int startIndex,
                     int lastIndex, int recordCount, int step, boolean blockRead, boolean flag2,
                     boolean flag3, int recordType) {
        this.name = name;
        this.command = command;
        this.blockSize = blockSize;
        this.recordSize = recordSize;
        this.startIndex = startIndex;
        this.lastIndex = lastIndex;
        this.recordCount = recordCount;
        this.step = step;
        this.blockRead = blockRead;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.recordType = recordType;
    }
}
