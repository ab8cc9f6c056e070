/*
 * Holds a static two-level lookup table in which an outer identifier (0xa4, 0xa0, 0x97, 0x9d or
 * 0x9e) selects an inner table that maps a second identifier to a small integer code. The table is
 * filled once when the class loads, and the nested message types return fixed toString text.
 */
package com.belsato.vh.zigbee;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Nested lookup tables mapping pairs of numeric identifiers to codes.
 */
public final class IdMapper {
    /**
     * SparseArray.get returns null for an unknown outer key, and SparseIntArray.get returns 0 for
     * an unknown inner key; no stored code is 0, so 0 can only mean not found.
     */
    private static SparseArray<SparseIntArray> tables;

    static {
        tables = new SparseArray<SparseIntArray>();
        SparseIntArray temp;
        (temp = new SparseIntArray()).put(0, 1);
        temp.put(19, 2);
        temp.put(20, 3);
        temp.put(21, 4);
        temp.put(33, 5);
        temp.put(0xdb, 6);
        temp.put(0xe7, 7);
        temp.put(0xe8, 8);
        tables.put(0xa4, temp);
        (temp = new SparseIntArray()).put(0x81, 0x15);
        temp.put(0x84, 0x16);
        temp.put(0x86, 0x17);
        tables.put(0xa0, temp);
        (temp = new SparseIntArray()).put(0x45, 9);
        temp.put(0x49, 0x10);
        temp.put(0x51, 0x11);
        tables.put(0x97, temp);
        (temp = new SparseIntArray()).put(1, 0x12);
        temp.put(2, 0x13);
        tables.put(0x9d, temp);
        (temp = new SparseIntArray()).put(1, 0x14);
        tables.put(0x9e, temp);
        new UnhandledMessage();
    }

    static final class UnhandledMessage extends ZigbeeMessage {
        public final String toString() {
            return "Unhandled message";
        }
    }

    static class ZigbeeMessage {
        private boolean fragmented;

        ZigbeeMessage() {
            super();
            this.fragmented = false;
        }
    }

    final static class DataIndication extends ZigbeeMessage {
        public final String toString() {
            return "APSDE Data indication. fragmented? false";
        }
    }
}
