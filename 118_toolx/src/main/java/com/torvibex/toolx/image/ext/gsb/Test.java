package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

public final class Test {

    /**
     * Reads and logs only the headers of one fixed GSB file. Exits with 0 on success and 1 on any
     * exception.
     */
    public static void main(String[] args) {
        try{
            Start.init(new Arguments(args));

            RandomAccessFileInput input = new RandomAccessFileInput("D:/data/SnakeGrid/rasters/RailGrids/Operator/TPEN11/TN15-ETRS89-to-TPEN11-IRF.gsb");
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
