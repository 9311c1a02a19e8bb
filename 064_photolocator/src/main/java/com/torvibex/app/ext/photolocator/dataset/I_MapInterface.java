package com.torvibex.app.ext.photolocator.dataset;

import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.ObjectHolder;

import java.util.List;

/**
 * The map that a photo locator places photos on: a dataset whose objects stand for photos.
 *
 * @param <D> The kind of dataset.
 * @param <O> The kind of map object.
 */
public interface I_MapInterface<D, O> {

    /**
     * Is told when a photo object is selected on the map.
     *
     * @param <O> The kind of map object.
     */
    public interface SelectionListener<O> {

        /**
         * @param object The selected object, or null when the selection was cleared.
         */
        public void photoSelected(O object);
    }

    /**
     * Is told when the photo objects of the map changed.
     */
    public interface ChangeListener {

        /**
         * @param photo The photo whose object changed, or null when the whole map changed.
         */
        public void mapChanged(Photo photo);
    }

    /**
     * @param hook Asked before changes (null for none).
     */
    public void setEditHook(I_EditHook hook);

    /**
     * @return True when a dataset is set.
     */
    public boolean isReady();

    /**
     * @return True when the objects may be changed.
     */
    public boolean isEditable();

    /**
     * @return The coordinate model of the photo objects, or null without dataset.
     */
    public CoordinateModel getCoordinateModel();

    /**
     * @param dataset A dataset.
     * @return True when the dataset can hold photos.
     */
    public boolean isValid(D dataset);

    /**
     * @param dataset The dataset of the photos.
     * @return True when it was accepted.
     */
    public boolean setDataSet(D dataset) throws Exception;

    /**
     * @param memo The memo whose fields are stored too.
     */
    public void setMemo(TextMemo memo);

    /**
     * Adds the object of a located photo.
     *
     * @return The object, or null when the photo has no location.
     */
    public O addPhoto(Photo photo) throws Exception;

    /**
     * Removes the objects of a photo.
     *
     * @return True when an object was removed.
     */
    public boolean removePhoto(Photo photo) throws Exception;

    /**
     * @return True when the map has an object for the photo.
     */
    public boolean hasPhoto(Photo photo);

    /**
     * @return The objects of a photo (empty when none).
     */
    public O[] findPhoto(Photo photo);

    /**
     * @return The photo among the given ones that an object stands for, or null.
     */
    public Photo findPhoto(O object, List<Photo> photos) throws Exception;

    /**
     * Reads the state of a photo (location, direction) back from its object.
     */
    public void restorePhoto(Photo photo);

    /**
     * Reads the state of photos back from their objects.
     */
    public void restorePhotos(List<Photo> photos);

    /**
     * Reads a photo back from an object when the object stands for it.
     *
     * @return True when the object stands for the photo.
     */
    public boolean restoreObject(Photo photo, ObjectHolder holder) throws Exception;

    /**
     * Reads back the photo among the given ones that an object stands for.
     *
     * @return True when one of them was restored.
     */
    public boolean restoreObject(List<Photo> photos, ObjectHolder holder) throws Exception;

    /**
     * @return The value of an attribute of an object as text, or null.
     */
    public String getAttribute(O object, String attribute) throws Exception;

    /**
     * Sets an attribute of an object from a text.
     *
     * @return True when it was stored.
     */
    public boolean setAttribute(O object, String attribute, String value) throws Exception;

    /**
     * @return True when the object was removed.
     */
    public boolean removeObject(O object) throws Exception;

    /**
     * Selects an object on the map (null clears the selection).
     */
    public void select(O object);

    /**
     * Shows an object in the middle of the map.
     */
    public void focus(O object);

    public void addSelectionListener(SelectionListener<O> list);

    public void removeSelectionListener(SelectionListener<O> list);

    public void addChangeListener(ChangeListener list);

    public void removeChangeListener(ChangeListener list);
}
