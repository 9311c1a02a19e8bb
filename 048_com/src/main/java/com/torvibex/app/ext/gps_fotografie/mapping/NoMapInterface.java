/*
 * Implements I_MapInterface with no map behind it and no state: every method returns a constant or
 * does nothing, and none throws despite the declared exceptions. isReady, setDataSet, both
 * removals, setAttribute, isValid, hasPhoto and isEditable report true; both restoreObject
 * overloads report false; lookups, addPhoto and getCoordinateModel return null; listener,
 * selection, focus, memo and restore calls are ignored.
 */
package com.torvibex.app.ext.gps_fotografie.mapping;

import com.torvibex.app.ext.photolocator.dataset.I_EditHook;
import com.torvibex.app.ext.photolocator.dataset.I_MapInterface;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.List;

public class NoMapInterface implements I_MapInterface<I_DataSet, ObjectWrapper> {

    public NoMapInterface() {
        
    }

    @Override
    public void setEditHook(I_EditHook hook) {
        
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public CoordinateModel getCoordinateModel() {
        // Callers get no coordinate model and must cope with null.
        return null;
    }

    @Override
    public void select(ObjectWrapper object) {
        
    }

    @Override
    public void addSelectionListener(SelectionListener<ObjectWrapper> list) {
        
    }

    @Override
    public void addChangeListener(ChangeListener list) {
        
    }

    @Override
    public boolean setDataSet(I_DataSet dataset) throws Exception {
        // Accepts any dataset, null included, without keeping it.
        return true;
    }

    @Override
    public void restorePhotos(List<Photo> photos) {
        
    }

    @Override
    public boolean restoreObject(List<Photo> photos, ObjectHolder holder) throws Exception {
        return false;
    }

    @Override
    public boolean restoreObject(Photo photo, ObjectHolder holder) throws Exception {
        return false;
    }

    @Override
    public ObjectWrapper addPhoto(Photo photo) throws Exception {
        // No wrapper is created, so callers get null rather than an object to select or focus.
        return null;
    }

    @Override
    public void restorePhoto(Photo photo) {

    }

    @Override
    public boolean removePhoto(Photo photo) throws Exception {
        return true;
    }

    @Override
    public ObjectWrapper[] findPhoto(Photo photo) {
        // Null, not an empty array, when asked for a photo's objects.
        return null;
    }

    @Override
    public Photo findPhoto(ObjectWrapper object, List<Photo> photos) throws Exception {
        return null;
    }

    @Override
    public boolean setAttribute(ObjectWrapper object, String attribute, String value) throws Exception {
        // Reports success although the value is dropped; getAttribute later still gives null.
        return true;
    }

    @Override
    public String getAttribute(ObjectWrapper object, String attribute) throws Exception {
        return null;
    }

    @Override
    public void focus(ObjectWrapper object) {

    }

    @Override
    public boolean removeObject(ObjectWrapper object) throws Exception {
        return true;
    }

    @Override
    public boolean isValid(I_DataSet dataset) {
        return true;
    }

    @Override
    public void setMemo(TextMemo memo) {

    }

    @Override
    public void removeChangeListener(ChangeListener list) {
    }

    @Override
    public void removeSelectionListener(SelectionListener<ObjectWrapper> list) {
    }

    @Override
    public boolean hasPhoto(Photo photo) {
        // Every photo counts as present, including one never passed to addPhoto.
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
