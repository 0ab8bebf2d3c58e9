/*
 * Reads a whole byte stream into a UTF-8 string and always closes it, rethrowing read errors as
 * SQLException.
 */
package com.hh.frame.dbobj.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class StreamUtil {

    /**
     * Reads the stream to its end and closes it.
     */
    public static String parseStreamToString(InputStream in) throws SQLException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Decoding once at the end keeps a multi-byte character intact when it spans two
            // 4096-byte chunks.
            for (int n; (n = input.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
