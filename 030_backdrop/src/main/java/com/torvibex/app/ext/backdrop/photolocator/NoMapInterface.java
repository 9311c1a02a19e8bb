package com.torvibex.app.ext.backdrop.photolocator;

import com.torvibex.app.ext.photolocator.dataset.I_EditHook;
import com.torvibex.app.ext.photolocator.dataset.I_MapInterface;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.List;

/**
 * The map of a photo locator that only browses photos (backdrops, panorama alternatives): there is
 * no dataset, so no photo is on the map, none can be placed and no object is ever selected.
 */
public class NoMapInterface implements I_MapInterface<I_DataSet, ObjectWrapper> {

    @Override
    public void setEditHook(I_EditHook hook) {
        /* Nothing is edited, so the hook is never asked. */
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public CoordinateModel getCoordinateModel() {
        return null;
    }

    @Override
    public boolean isValid(I_DataSet dataset) {
        return false;
    }

    @Override
    public boolean setDataSet(I_DataSet dataset) {
        return false;
    }

    @Override
    public void setMemo(TextMemo memo) {
        /* No objects carry memo fields. */
    }

    @Override
    public ObjectWrapper addPhoto(Photo photo) {
        return null;
    }

    @Override
    public boolean removePhoto(Photo photo) {
        return false;
    }

    @Override
    public boolean hasPhoto(Photo photo) {
        return false;
    }

    @Override
    public ObjectWrapper[] findPhoto(Photo photo) {
        return new ObjectWrapper[0];
    }

    @Override
    public Photo findPhoto(ObjectWrapper object, List<Photo> photos) {
        return null;
    }

    @Override
    public void restorePhoto(Photo photo) {
        /* No object to read a photo back from. */
    }

    @Override
    public void restorePhotos(List<Photo> photos) {
        /* No object to read photos back from. */
    }

    @Override
    public boolean restoreObject(Photo photo, ObjectHolder holder) {
        return false;
    }

    @Override
    public boolean restoreObject(List<Photo> photos, ObjectHolder holder) {
        return false;
    }

    @Override
    public String getAttribute(ObjectWrapper object, String attribute) {
        return null;
    }

    @Override
    public boolean setAttribute(ObjectWrapper object, String attribute, String value) {
        return false;
    }

    @Override
    public boolean removeObject(ObjectWrapper object) {
        return false;
    }

    @Override
    public void select(ObjectWrapper object) {
        /* There is no map selection. */
    }

    @Override
    public void focus(ObjectWrapper object) {
        /* There is no map view. */
    }

    @Override
    public void addSelectionListener(SelectionListener<ObjectWrapper> list) {
        /* No selection is ever made. */
    }

    @Override
    public void removeSelectionListener(SelectionListener<ObjectWrapper> list) {
        /* No selection listener is kept. */
    }

    @Override
    public void addChangeListener(ChangeListener list) {
        /* The map never changes. */
    }

    @Override
    public void removeChangeListener(ChangeListener list) {
        /* No change listener is kept. */
    }
}
