/*
 * Reads the whole file named by the last command-line argument, ZLIB-decodes it, and writes the
 * result beside it with ".decoded" appended. Any earlier arguments are ignored.
 */
package com.torvibex.tool.compression;

import com.torvibex.tool.Compressions;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class DecodeZLIB {

    private DecodeZLIB() {
        // prevent instantiation
    }

    public static void main(String[] args) throws Exception {
        String filename = args[args.length-1];
        byte[] data = Files.readAllBytes(Paths.get(filename));
        data = Compressions.decodeZLIB(data, 0, data.length);
        Files.write(Paths.get(filename + ".decoded"), data);
        System.exit(0);
    }

}
