package com.torvibex.orbitx.uif.printlayout;

import java.util.ArrayList;

/**
 * The blocks printed on a page; a page layout places each by its name.
 */
public final class PrintBlockList {

    private final ArrayList<PrintBlock> blocks = new ArrayList<PrintBlock>();

    /** Add a block; it can then find the other blocks of the list by name. */
    public void add(PrintBlock block) {
        block.list = this;
        blocks.add(block);
    }

    public int size() {
        return blocks.size();
    }

    public PrintBlock get(int index) {
        return blocks.get(index);
    }

    /** Find a block by name (null when there is none). */
    public PrintBlock find(String name) {
        for (PrintBlock block : blocks) {
            if (name != null && name.equals(block.getName())) {
                return block;
            }
        }
        return null;
    }

}
