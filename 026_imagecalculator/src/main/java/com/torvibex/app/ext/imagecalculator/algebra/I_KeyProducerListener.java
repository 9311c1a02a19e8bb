package com.torvibex.app.ext.imagecalculator.algebra;

/**
 * A simple interface that gets called if something is pressed on the formular pad.
 * The data is a keyword (most likely).
 */
public interface I_KeyProducerListener {

    /**
     * A user clicked on a button. The event value delivers the keyword,
     * what was clicked
     */
    public void keyPressed(String keyword);

}
