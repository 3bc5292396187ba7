/*
 * Unpacks a zip held in memory into a map from entry name to content, which OfdReadUtil uses to
 * open an OFD package. Entries are read one after another from a single ZipInputStream, and the
 * buffer is reused for every entry.
 */
package com.dornemex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompressHelper {
    /**
     * Unzips a package into its files by entry name; folders are left out.
     */
    public static Map<String, byte[]> decompress(byte[] zipBytes) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            byte[] buffer = new byte[8192];
            // getNextEntry moves the stream to the start of that entry's data, so the inner loop
            // reads only that entry.
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // read returns -1 at the end of the current entry, which ends the copy for that
                // entry.
                for (int length = zipIn.read(buffer); length > 0; length = zipIn.read(buffer)) {
                    out.write(buffer, 0, length);
                }
                // If two entries share a name, the later one replaces the earlier.
                files.put(entry.getName(), out.toByteArray());
            }
        }
        return files;
    }
}
