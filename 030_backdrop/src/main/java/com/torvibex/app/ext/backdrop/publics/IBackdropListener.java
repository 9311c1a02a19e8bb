package com.torvibex.app.ext.backdrop.publics;

/**
 * Is told when the backdrop of the 3D views changes.
 */
public interface IBackdropListener {

    /**
     * The backdrop was removed.
     */
    public void clearBackdrop();

    /**
     * Another backdrop was chosen.
     *
     * @param fileUrl The file of the backdrop photo.
     */
    public void setBackdrop(String fileUrl);
}
