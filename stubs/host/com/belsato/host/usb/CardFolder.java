// Stand-in for a therapy device's SD card as the hub sees it once mounted: a folder tree in a
// directory of the run. Every marker, suffix and pattern it needs is taken at run time from
// ResMedMassStorageDeviceAdapter itself (its fields and its own string calls, with the arguments
// the adapter passes); nothing is decoded or written out here. Hash files hold the CRC-32 of
// their data file, low byte first, as the adapter checks them.
package com.belsato.host.usb;

import com.belsato.vh.md.resmed.ResMedMassStorageDeviceAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class CardFolder {

    public final File root;
    private final File deviceFolder;

    /** folderName: the device folder; its first 11 characters go into the identity file. */
    public CardFolder(File root, String folderName) throws Exception {
        this.root = root;
        deviceFolder = new File(root, folderName);
        deviceFolder.mkdirs();
        write(new File(root, (String) field("matchMarker")), new byte[0]);
        String charset = adapterString(table(172), 1440, table(14));
        addFile((String) field("targetMarker"), folderName.substring(0, 11).getBytes(charset));
    }

    /** Adds a data file under the device folder, with its hash file. */
    public File addFile(String name, byte[] content) throws Exception {
        File f = new File(deviceFolder, name);
        write(f, content);
        String hashSuffix = adapterString(table(0), 1410, table(27));
        String pattern = adapterString(table(320), table(320) | 0x505, table(1702));
        String headerSuffix = adapterString(table(0), 348, table(27));
        byte[] hash;
        if (f.getName().endsWith(headerSuffix)) {
            byte[] header = Arrays.copyOf(content, 256);
            hash = concat(crcLittleEndian(header), crcLittleEndian(Arrays.copyOfRange(content, 256, content.length)));
        } else {
            hash = crcLittleEndian(content);
        }
        write(new File(f.getAbsolutePath().replaceFirst(pattern, "") + hashSuffix), hash);
        return f;
    }

    private static void write(File f, byte[] content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    private static byte[] crcLittleEndian(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        long v = crc.getValue();
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static Object field(String name) throws Exception {
        Field f = ResMedMassStorageDeviceAdapter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int table(int i) throws Exception {
        return ((byte[]) field("table"))[i];
    }

    /** The adapter's own string call, given the arguments the adapter passes at that place. */
    private static String adapterString(int a, int b, int c) throws Exception {
        Method m = ResMedMassStorageDeviceAdapter.class.getDeclaredMethod("decodeString", int.class, int.class, int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, a, b, c);
    }
}
