package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.dataset.I_MapInterface;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photo.PhotoBrowser;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo functions of a photo locator. Their actions are enabled again whenever the selection
 * of the photo list or the photos on the map change.
 */
public class PhotoFunctionGroup implements PhotoList.Listener<Photo>, I_MapInterface.ChangeListener {

    private final PhotoLocator photoLocator;
    private final List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();

    private final SelectPhotoFunction selectPhotoFunction;
    private final FocusPhotoFunction focusPhotoFunction;
    private final PlacePhotoFunction placePhotoFunction;
    private final MovePhotoFunction movePhotoFunction;
    private final RotatePhotoFunction rotatePhotoFunction;
    private final ImportPhotoFunction importPhotoFunction;
    private final ExportToKMZFunction exportToKMZFunction;

    /**
     * Creates the standard functions of a photo locator.
     *
     * @param photoLocator The photo locator.
     */
    public PhotoFunctionGroup(PhotoLocator photoLocator) {
        this.photoLocator = photoLocator;
        this.selectPhotoFunction = new SelectPhotoFunction(this);
        this.focusPhotoFunction = new FocusPhotoFunction(this);
        this.placePhotoFunction = new PlacePhotoFunction(this);
        this.movePhotoFunction = new MovePhotoFunction(this);
        this.rotatePhotoFunction = new RotatePhotoFunction(this);
        this.importPhotoFunction = new ImportPhotoFunction(this);
        this.exportToKMZFunction = new ExportToKMZFunction(this);
        addFunction(this.selectPhotoFunction);
        addFunction(this.focusPhotoFunction);
        addFunction(this.placePhotoFunction);
        addFunction(this.movePhotoFunction);
        addFunction(this.rotatePhotoFunction);
        addFunction(this.importPhotoFunction);
        addFunction(this.exportToKMZFunction);
        photoLocator.getBrowser().getPhotoList().addListener(this);
        photoLocator.getMap().addChangeListener(this);
    }

    /**
     * @return The photo locator of the functions.
     */
    public PhotoLocator getPhotoLocator() {
        return this.photoLocator;
    }

    /**
     * @return The photo browser of the photo locator.
     */
    public PhotoBrowser getPhotoBrowser() {
        return this.photoLocator.getBrowser();
    }

    /**
     * @return The map of the photo locator.
     */
    @SuppressWarnings("rawtypes")
    public I_MapInterface getMap() {
        return this.photoLocator.getMap();
    }

    /**
     * Adds a function to the group (its action is enabled with the others).
     *
     * @param function The function.
     */
    public void addFunction(I_PhotoFunction function) {
        this.functions.add(function);
        function.updateEnabled();
    }

    /**
     * @return The functions, in the order added.
     */
    public List<I_PhotoFunction> getFunctions() {
        return new ArrayList<I_PhotoFunction>(this.functions);
    }

    /**
     * @param name A function name.
     * @return The function of that name, or null.
     */
    public I_PhotoFunction findFunction(String name) {
        for (I_PhotoFunction function : this.functions) {
            if (function.getName().equals(name)) {
                return function;
            }
        }
        return null;
    }

    /**
     * Enables the actions of all functions as the selection and map allow.
     */
    public void updateEnabled() {
        for (I_PhotoFunction function : this.functions) {
            function.updateEnabled();
        }
    }

    /** @return Selects the object of the selected photo on the map. */
    public SelectPhotoFunction getSelectPhotoFunction() {
        return this.selectPhotoFunction;
    }

    /** @return Shows the object of the selected photo in the middle of the map. */
    public FocusPhotoFunction getFocusPhotoFunction() {
        return this.focusPhotoFunction;
    }

    /** @return Places the selected photo on the map where the user clicks. */
    public PlacePhotoFunction getPlacePhotoFunction() {
        return this.placePhotoFunction;
    }

    /** @return Moves the selected photo to where the user clicks. */
    public MovePhotoFunction getMovePhotoFunction() {
        return this.movePhotoFunction;
    }

    /** @return Turns the selected photo towards where the user clicks. */
    public RotatePhotoFunction getRotatePhotoFunction() {
        return this.rotatePhotoFunction;
    }

    /** @return Imports the photos of a folder and places those with a GPS location. */
    public ImportPhotoFunction getImportPhotoFunction() {
        return this.importPhotoFunction;
    }

    /** @return Exports the located photos to a KMZ file. */
    public ExportToKMZFunction getExportToKMZFunction() {
        return this.exportToKMZFunction;
    }

    @Override
    public void mapChanged(Photo photo) {
        updateEnabled();
    }

    @Override
    public void photoAdded(PhotoList<Photo> list, Photo photo) {
        this.exportToKMZFunction.updateEnabled();
    }

    @Override
    public void photoRemoved(PhotoList<Photo> list, Photo photo) {
        updateEnabled();
    }

    @Override
    public void photoChanged(PhotoList<Photo> list, Photo photo) {
        if (photo == list.getSelectedPhoto()) {
            updateEnabled();
        }
    }

    @Override
    public void photosCleared(PhotoList<Photo> list) {
        updateEnabled();
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> list) {
        updateEnabled();
    }

    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> list) {
        /* A double click shows the photo on the map. */
        if (this.focusPhotoFunction.getAction().isEnabled()) {
            this.focusPhotoFunction.getAction().doAction();
        }
    }

    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> list) {
        updateEnabled();
    }

    @Override
    public void photoHovered(PhotoList<Photo> list) {
    }
}
