package com.torvibex.orbit.core.legend;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes legend files (".olg"): a data key file holding one key, the legend.
 */
public final class LegendStore {

    private LegendStore() {
    }

    /* Turns the key read from a file into a legend. */
    private static Legend toLegend(DataKey key, String source) throws Exception {
        if (key == null)
            throw new IllegalArgumentException("LegendStore : No legend in " + source);
        I_DataObject object = DataKeyReader.create(key, Legend.class.getName());
        return (Legend)object;
    }

    /**
     * Reads a legend file.
     * @param fileName the file
     * @return the legend
     * @throws Exception when the file cannot be read or holds no legend
     */
    public static Legend readLegend(String fileName) throws Exception {
        DataKey[] keys = DataKeyStore.readFile(fileName);
        return toLegend(keys == null || keys.length == 0 ? null : keys[0], "'" + fileName + "'");
    }

    /**
     * Reads a legend from an open input, up to its end.
     * @param input the input
     * @return the legend
     * @throws Exception when the input cannot be read or holds no legend
     */
    public static Legend readLegendFromStream(final ItemInput input) throws Exception {
        InputStream in = new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return input.read(b, off, len);
            }
        };
        DataKey[] keys = DataKeyStore.getReadInstance("legend").readFromStream(in, "legend");
        return toLegend(keys == null || keys.length == 0 ? null : keys[0], "stream");
    }

    /**
     * Writes a legend file.
     * @param fileName the file
     * @param title the title written in the file
     * @param legend the legend
     * @param shared true to mark the legend in the file as shared by several datasets
     * @throws Exception when the file cannot be written
     */
    public static void writeLegend(String fileName, String title, Legend legend, boolean shared) throws Exception {
        DataKey key = DataKeyWriter.getProperties(legend);
        if (shared)
            key.setChildValue("Shared", "true");
        DataKeyStore.writeFile(fileName, title, new DataKey[] {key});
        Message.print("LegendStore", "Wrote legend '" + legend.getName() + "' to '" + fileName + "'");
    }
}
