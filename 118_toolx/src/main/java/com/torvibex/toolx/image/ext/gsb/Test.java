package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

public final class Test {

    /**
     * Reads and logs only the headers of the GSB file given as -file:path. Exits with 0 on success
     * and 1 on any exception.
     */
    public static void main(String[] args) {
        try{
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            String fileName = arguments.getValue("file");
            if (fileName == null) throw new IllegalArgumentException("Test : Missing argument -file:<gsb file>");
            RandomAccessFileInput input = new RandomAccessFileInput(fileName);
            input.open();
            GSBHeader header = new GSBHeader();
            header.read(input);
            input.close();

            Message.print("Test", "Done");

            Start.exit(0);
        }
        catch (Exception e) {
            Message.printError("Test", e, "Error");
            Start.exit(1);
        }
    }
}
