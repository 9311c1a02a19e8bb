package com.torvibex.app.gps_photography.photolist;

import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.thumb.DefaultThumbnailProvider;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Pane that contains Photo instances, displayed as cells with thumbnail images and labels under
 * them. This component is more or less agnostic about the photos, and has callbacks or events that
 * the user must catch and interpret themselves.
 * <p/>
 * This component uses an I_ThumbnailProvider to retrieve the thumbnails for each photo. A
 * DefaultThumbnailProvider is used by the constructor without arguments.
 */
public class PhotoList<T extends I_PhotoListItem> implements MouseListener {
    /**
     * ComponentTable manages the rendering of this PhotoList instance.
     */
    private ComponentTable componentTable;

    private JPopupMenu popupMenu;

    private String tooltip;

    /**
     * Photos that are displayed in this component
     */
    private List<T> photos;

    /**
     * Selected photos
     */
    private ArrayList<PhotoComponent<T>> selectedComponents;

    /**
     * Thumbnail provider used to load the thumbnails
     */
    private I_ThumbnailProvider thumbnailProvider;

    /**
     * Do we allow multiple items selected or not?
     */
    private boolean multiSelect;

    /**
     * Image for "loading", to be used in place of the real thumbnail
     */
    private BufferedImage loadingImage;
    /**
     * Image for "not loaded", when the system can't create the thumbnail for a photo
     */
    private BufferedImage notLoadedImage;

    /**
     * Managed listeners for this PhotoList
     */
    private List<Listener<T>> listeners;

    /**
     * Is the name visible or not ?
     */
    private boolean renderName = true;

    /**
     * Building a PhotoList with a DefaultThumbnailProvider
     */
    public PhotoList() {
        // Uses the provider with normal-size cells and single selection.
        this(new DefaultThumbnailProvider(), false, false);
    }

    /**
     * This constructor leaves multiSelect false and always uses 150, 150 cells.
     */
    public PhotoList(I_ThumbnailProvider thumbnailProvider) {
        photos = new ArrayList<T>();
        selectedComponents = new ArrayList<PhotoComponent<T>>();
        componentTable = new ComponentTable(150, 150);

        this.thumbnailProvider = thumbnailProvider;

        this.loadingImage = ImageUtil.toBufferedImage(Resources.getImage("image_loading.gif"));
        this.notLoadedImage = ImageUtil.toBufferedImage(Resources.getImage("image_notloaded.gif"));
    }

    public PhotoList(I_ThumbnailProvider thumbnailProvider, boolean small, boolean multiSelect) {
        this.thumbnailProvider = thumbnailProvider;
        this.multiSelect = multiSelect;

        photos = new ArrayList<T>();
        selectedComponents = new ArrayList<PhotoComponent<T>>();
        // small changes only the second size argument, from 150 to 100.
        if (small) {
            componentTable = new ComponentTable(150, 100);
        } else {
            componentTable = new ComponentTable(150, 150);
        }
        this.loadingImage = ImageUtil.toBufferedImage(Resources.getImage("image_loading.gif"));
        this.notLoadedImage = ImageUtil.toBufferedImage(Resources.getImage("image_notloaded.gif"));
    }

    /**
     * Defines if the photolist scrollbars must be always displayed or not.
     *
     * @param mode scroll mode passed to the underlying component table
     */
    public void setScrollMode(int mode) {
        componentTable.setScrollMode(mode);
    }

    /**
     * List all photos for this photolist. The returned list is unmodifiable.
     */
    public List<T> listPhotos() {
        // This is a read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(photos);
    }

    /**
     * List all files for this photolist.
     */
    public List<File> listFiles() {
        // The files are returned in display order, in a new list built on every call.
        List<File> files = new ArrayList<File>();
        for (I_PhotoListItem photo : photos) {
            files.add(photo.getFile());
        }
        return files;
    }

    /**
     * Returns the PhotoComponent instance displayed in the PhotoList for the specified photo.
     */
    public JComponent findPhotoComponent(T photo) {
        for (int i = 0; i < componentTable.size(); i++) {
            PhotoComponent cmp = (PhotoComponent) componentTable.get(i);
            I_PhotoListItem p = cmp.getPhoto();
            // Matches by identity, not equals, so an equal but different instance is not found.
            if (photo == p) {
                return cmp;
            }
        }
        return null;
    }

    /**
     * Clears the list and add the specified list of photos.
     */
    public void setPhotos(List<T> photos_) {
        // clear sends photoSelectionChanged and photosCleared first, then each photo sends its own
        // photoAdded event.
        clear();
        for (T p : photos_) {
            addPhoto(p);
        }
    }

    /**
     * Scrolls to the specified component in the underlying panel.
     */
    public void scrollTo(I_PhotoListItem photo) {
        // Looks up the photo by file, so an equal photo of a different instance still scrolls.
        PhotoComponent cmp = findComponent(photo.getFile());
        if (cmp != null) {
            componentTable.scrollTo(cmp);
        } else {
            Message.printError("PhotoList", "scrollTo() failed : photo identified by '" + photo
                    .getFile() + "' not found in the list.");
        }
    }
    /**
     * Returns the selected photo, or null if no photo is selected.
     */
    public T getSelectedPhoto() {
        if (selectedComponents.size() == 0) {
            return null;
        }
        // Selection order is kept, so with multiple photos selected this returns the earliest one
        // still selected.
        PhotoComponent pc = selectedComponents.get(0);
        return (T) pc.getPhoto();
    }

    /**
     * Returns the selected photos.
     */
    public List<T> getSelectedPhotos() {
        List<T> selected = new ArrayList<T>();
        for (int i = 0; i < selectedComponents.size(); i++) {
            PhotoComponent pc = selectedComponents.get(i);
            selected.add((T) pc.getPhoto());
        }
        return selected;
    }

    /**
     * Returns the index (0,1,2,...,N-1) of the last selected photo in the photo list .
     */
    public int getLastSelectedIndex() {
        // Returns -1 when nothing is selected, or when the last selected photo is no longer in
        // photos.
        if (selectedComponents.size() == 0) {
            return -1;
        }
        PhotoComponent pc = selectedComponents.get(selectedComponents.size() - 1);
        for (int i = 0; i < photos.size(); i++) {
            // Compares by identity with the model list.
            if (pc.getPhoto() == photos.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears this PhotoList. All Photo elements are removed from the component.
     */
    public void clear() {
        // Unselects all photos
        for (int i = 0; i < selectedComponents.size(); i++) {
            PhotoComponent pc = selectedComponents.get(i);
            pc.setSelected(false);
        }
        selectedComponents.clear();
        // Listeners learn that the selection is empty while the photos and components still exist.
        // photosCleared follows after both are gone.
        fireSelectionChanged();

        componentTable.removeAll();

        photos.clear();

        if (listeners != null) {
            for (Listener l : listeners) {
                l.photosCleared(this);
            }
        }
    }

    /**
     * Returns the photo whose name is s if found, otherwise null.
     */
    public T findPhoto(String s) {
        // Compares getName, not getDisplayName. The first match in display order wins.
        for (int i = 0; i < componentTable.size(); i++) {
            PhotoComponent pc = (PhotoComponent) componentTable.get(i);
            I_PhotoListItem p = pc.getPhoto();
            if (p.getName().equals(s)) {
                return (T) p;
            }
        }
        return null;
    }

    /**
     * Adds a listener for this PhotoList, that will be notified when events occur for this list.
     */
    public void addListener(Listener<T> listener) {
        // The list is created lazily. Null means no listener has been registered, and every fire
        // checks for that.
        if (listeners == null) {
            listeners = new ArrayList<Listener<T>>();
        }
        listeners.add(listener);

        // A late listener is replayed a photoAdded for each existing photo, so it can build the
        // same state as earlier ones. No selection event is replayed.
        for (Iterator<T> it = photos.iterator(); it.hasNext(); ) {
            T photo = it.next();
            listener.photoAdded(this, photo);
        }
    }

    /**
     * Removes the specified listener from the list of listeners.
     */
    public void removeListener(Listener<T> listener) {
        if (listeners == null) {
            return;
        }
        // Removing a listener sends no events to it.
        listeners.remove(listener);
    }

    /**
     * Adds the specified photo both to this pane's models and view. A PhotoComponent will be
     * created to display it.
     */
    public void addPhoto(T photo) {
        // The model is updated before the component is added, and listeners are notified last. By
        // the time photoAdded runs, the photo is visible through listPhotos and
        // findPhotoComponent.
        photos.add(photo);

        PhotoComponent p = new PhotoComponent<T>(this, thumbnailProvider, photo, loadingImage, notLoadedImage);
        // Cells take the tooltip current at creation. setTooltip does not update existing cells.
        p.setToolTipText(tooltip);
        // Each cell reports its presses here for selection and popups. removePhoto detaches this
        // listener again.
        p.addMouseListener(this);
        componentTable.addComponent(p);

        if (listeners != null) {
            for (Listener<T> l : listeners) {
                l.photoAdded(this, photo);
            }
        }
    }

    /**
     * Removes the specified photo both from this pane's models and view.
     */
    public void removePhoto(T photo) {
        photos.remove(photo);

        // The photo is expected to have a cell in this list, found by identity.
        PhotoComponent p = (PhotoComponent) findPhotoComponent(photo);
        p.removeMouseListener(this);
        componentTable.removeComponent(p);
        if (selectedComponents.remove(p)) {
            p.setSelected(false);
            fireSelectionChanged();
        }

        if (listeners != null) {
            for (Listener<T> l : listeners) {
                l.photoRemoved(this, photo);
            }
        }
    }

    /**
     * Reloads the thumbnail for a photo specified by its file. If the file can't be
     * found in the photolist, false is returned, otherwise true is returned.
     */
    public boolean reloadFile(File file) {
        // The cell is found by file. The return value only says whether a cell was found.
        PhotoComponent pc = findComponent(file);
        if (pc != null) {
            pc.reloadThumbnail();
            pc.revalidate();
            pc.repaint();
        }
        return pc != null;
    }

    /**
     * Retrieves the component displayed by the component table.
     */
    public JComponent getComponent() {
        return componentTable.getComponent();
    }

    /**
     * Returns the content pane of the underlying component table.
     */
    public JComponent getContentPane() {
        return componentTable.getContentPane();
    }

    public int getItemComponentWidth() {
        return componentTable.getItemComponentWidth();
    }

    public int getItemComponentHeight() {
        return componentTable.getItemComponentHeight();
    }

    /**
     * Shortcut method to directly set the external scroll pane of this component.
     */
    public void setUsingExternalScrollpane(JScrollPane scrollPane) {
        componentTable.setUsingExternalScrollpane(scrollPane);
    }

    /**
     * Defines the JPopupMenu for this PhotoList. It will be shown on the photo component that
     * is right-clicked.
     */
    public void setPopup(JPopupMenu menu) {
        popupMenu = menu;
    }

    /**
     * Sets the tooltip text that will be displayed on the photo objects.
     */
    public void setTooltip(String text) {
        // The text is set on the table component and also stored for cells created later by
        // addPhoto.
        getComponent().setToolTipText(text);
        tooltip = text;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        MouseEvent evt = e;
        // Accepts the platform popup trigger or any right-button press.
        if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
            // Right mouse button, we must show the popup menu
            if (selectedComponents.size() == 0) {
                PhotoComponent c = (PhotoComponent) e.getSource();
                applySelection(c.getPhoto(), false, false);
            } else {
                PhotoComponent c = (PhotoComponent) e.getSource();
                if (c != null) {
                    // Selects the photo only if it's not already selected
                    boolean found = false;
                    for (int i = 0; i < selectedComponents.size(); i++) {
                        PhotoComponent pc = selectedComponents.get(i);
                        if (pc == c) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        applySelection(c.getPhoto(), false, false);
                    }
                }
            }
            // Listeners are notified before the popup menu appears.
            if (listeners != null) {
                for (Listener l : listeners) {
                    // Fire the event
                    l.photoSelectionRightclicked(this);
                }
            }
            if (popupMenu != null) {
                // The menu opens at the click point, relative to the pressed cell.
                popupMenu.show((JComponent) evt.getSource(), evt.getX(), evt.getY());
            }
        } else {
            // Left mouse button
            boolean additive = evt.isControlDown();
            // Ctrl toggles a photo in or out of the selection, but only when multiSelect is on.
            // Otherwise every click replaces the selection.
            if (!multiSelect) {
                additive = false;
            }
            applySelection(((PhotoComponent) e.getSource()).getPhoto(), additive, false);
            // The selection is applied again on the second press, so double-click listeners see
            // the clicked photo selected.
            if (e.getClickCount() == 2) {
                if (listeners != null) {
                    for (Listener l : listeners) {
                        l.photoSelectionDoubleclicked(this);
                    }
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Replaces any current selection and scrolls to the photo. A photo whose file is not in the
     * list is ignored.
     */
    public void select(Photo photo) {
        applySelection(photo, false, true);
    }

    /**
     * Modifies the selection to the photo specified in argument. If addToSelect is true, then the
     * photo is added to the selected photo list (or removed from it if already selected),
     * otherwise it replaces the previous selection. If the specified photo does not exist in the
     * PhotoList, nothing is done.
     *
     * @param photo
     * @param addToSelect
     * @param scrollToComponent whether to scroll to the newly selected photo
     */
    private void applySelection(I_PhotoListItem photo, boolean addToSelect, boolean scrollToComponent) {
        // Matches by file, so any item with the same file selects that cell.
        PhotoComponent pc = findComponent(photo.getFile());
        if (pc == null) {
            return;
        }

        // Checks whether the photo is already selected
        boolean found = false;
        for (int i = 0; i < selectedComponents.size(); i++) {
            PhotoComponent c = selectedComponents.get(i);
            if (c == pc) {
                found = true;
                break;
            }
        }
        // For a photo that is already selected, an additive click removes it and a plain click
        // reduces the selection to just it. Both fire photoSelectionChanged, even if nothing
        // changed, and neither scrolls.
        if (found) {
            if (addToSelect) {
                // Already selected : deselects it
                pc.setSelected(false);
                selectedComponents.remove(pc);
            } else {
                // Already selected : unselects everyone else, and selects it.
                for (int i = 0; i < selectedComponents.size(); i++) {
                    PhotoComponent c = selectedComponents.get(i);
                    c.setSelected(false);
                }
                selectedComponents.clear();
                pc.setSelected(true);
                selectedComponents.add(pc);
            }
            componentTable.getComponent().revalidate();
            componentTable.getComponent().repaint();
            fireSelectionChanged();

            return;
        }

        if (!addToSelect) {
            for (int i = 0; i < selectedComponents.size(); i++) {
                PhotoComponent c = selectedComponents.get(i);
                c.setSelected(false);
            }
            selectedComponents.clear();
        }

        pc.setSelected(true);
        selectedComponents.add(pc);
        // Refresh
        componentTable.getComponent().revalidate();
        componentTable.getComponent().repaint();
        // Listeners are notified before the view scrolls.
        fireSelectionChanged();
        if (scrollToComponent) {
            scrollTo(photo);
        }
    }

    /**
     * Returns the number of photos in the list.
     */
    public int getPhotoCount() {
        return photos.size();
    }

    /**
     * Returns the thumbnail provider instance that is used by this PhotoList.
     */
    public I_ThumbnailProvider getThumbnailCache() {
        return thumbnailProvider;
    }

    /**
     * Immediately loads (in the current thread) the thumbnails of all photos that have no image
     * info yet.
     */
    public void loadAllThumbnails() {
        // Runs synchronously on the calling thread. Photos that already have image info are
        // skipped, so a repeated call only loads the rest. Each loaded photo sends photoChanged.
        for (T p : photos) {
            if (p.getImageInfo() == null) {
                // Loads the thumbnail in the current thread, since the user requested
                // this operation explicitly.
                p.setImageInfo(thumbnailProvider.getThumbnailNow(p.getFile()));
                signalPhotoChanged(p);
            }
        }
    }

    public boolean getRenderName() {
        return renderName;
    }

    public void setRenderName(boolean renderName) {
        this.renderName = renderName;
    }

    /**
     * Notifies the listeners that the specified photo changed.
     */
    public void signalPhotoChanged(T photo) {
        if (listeners != null) {
            for (Listener<T> l : listeners) {
                l.photoChanged(this, photo);
            }
        }
    }

    /**
     * Returns the PhotoComponent whose photo has the specified file, or null if it wasn't
     * found in the list.
     */
    private PhotoComponent<T> findComponent(File file) {
        for (int i = 0; i < componentTable.size(); i++) {
            PhotoComponent cc = (PhotoComponent) componentTable.get(i);
            // Compares abstract paths through File.equals. If several cells share a file, the
            // first one in display order is returned.
            if (file.equals(cc.getPhoto().getFile())) {
                return cc;
            }
        }
        return null;
    }

    /**
     * Fires the selectionChanged event to the listeners.
     */
    private void fireSelectionChanged() {
        if (listeners == null) return;
        for (Listener l : listeners) {
            l.photoSelectionChanged(this);
        }
    }

    /**
     * Listener interface, used to catch events generated by the PhotoList when stuff happens to or
     * in it.
     */
    public interface Listener<T extends I_PhotoListItem> {
        /**
         * Called when this PhotoList has just added the specified photo to its list.
         */
        public void photoAdded(PhotoList<T> sender, T photo);

        /**
         * Called when this PhotoList has just removed the specified photo from its list.
         */
        public void photoRemoved(PhotoList<T> sender, T removedPhoto);

        /**
         * Called when the specified photo has changed internally.
         */
        public void photoChanged(PhotoList<T> sender, T photo);

        /**
         * Called when all photos have been cleared from this list.
         */
        public void photosCleared(PhotoList<T> sender);

        /**
         * Called when the selection of this list has changed.
         */
        public void photoSelectionChanged(PhotoList<T> sender);

        /**
         * Called when a double click occurs on a photo of the list.
         */
        public void photoSelectionDoubleclicked(PhotoList<T> sender);

        /**
         * Called when a right click occurs on a photo of the list.
         */
        public void photoSelectionRightclicked(PhotoList<T> sender);
    }


}
