/*
 * Compresses and decompresses byte arrays in zlib format with Deflater and Inflater, draining each
 * through a 16 KB buffer into a growing output stream.
 */
package com.zenmelin.common;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compression {
    private static byte[] deflate(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[16384];

        Deflater lib;
        lib = new Deflater();
        lib.setInput(data);
        lib.finish();
        do {
            final int bytes = lib.deflate(buffer);
            output.write(buffer,0,bytes);
            // A chunk smaller than the buffer means the output is drained; for example 40000
            // output bytes arrive as 16384, 16384 and then 7232.
            if (bytes != buffer.length)
                break;
        } while (true);
        // Frees the native zlib memory; the Deflater cannot be used after this.
        lib.end();
        return (output.toByteArray());
    }

    private static byte[] inflate(byte[] data) {
        Inflater lib;
        lib = new Inflater();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];

            lib.setInput(data, 0, data.length);
            do {
                final int bytes = lib.inflate(buffer);
                output.write(buffer, 0, bytes);

                if (bytes != buffer.length)
                    break;
            } while (true);
            return (output.toByteArray());
        } catch (DataFormatException e) {
            e.printStackTrace();
        } finally {
            lib.end();
        }

        // Reached only when the input is not valid compressed data.
        return null;
    }
}
