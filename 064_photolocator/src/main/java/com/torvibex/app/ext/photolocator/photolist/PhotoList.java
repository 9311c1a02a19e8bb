package com.torvibex.app.ext.photolocator.photolist;

import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailUser;
import com.torvibex.app.ext.photolocator.thumb.ImageInfo;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A scrolling grid of photo thumbnails with their names. One photo can be selected (click), the
 * photo under the mouse is the hovered one; listeners are told of every change. Thumbnails are
 * asked from a thumbnail provider when a photo is added and drawn once they arrive.
 *
 * @param <T> The kind of item listed.
 */
public class PhotoList<T extends I_PhotoListItem> implements I_ThumbnailUser {

    /**
     * Is told of the changes of a photo list.
     *
     * @param <T> The kind of item listed.
     */
    public interface Listener<T extends I_PhotoListItem> {

        /** A photo was added. */
        public void photoAdded(PhotoList<T> list, T photo);

        /** A photo was removed. */
        public void photoRemoved(PhotoList<T> list, T photo);

        /** A photo changed (its thumbnail arrived, its state changed). */
        public void photoChanged(PhotoList<T> list, T photo);

        /** All photos were removed. */
        public void photosCleared(PhotoList<T> list);

        /** Another photo (or none) was selected. */
        public void photoSelectionChanged(PhotoList<T> list);

        /** The selected photo was double clicked. */
        public void photoSelectionDoubleclicked(PhotoList<T> list);

        /** The selected photo was right clicked. */
        public void photoSelectionRightclicked(PhotoList<T> list);

        /** Another photo (or none) is under the mouse. */
        public void photoHovered(PhotoList<T> list);
    }

    /** The height of the label under a thumbnail, in pixels. */
    public static final int LABEL_HEIGHT = 16;

    private static final Color SELECTION_COLOR = new Color(49, 106, 197);
    private static final Color HOVER_COLOR = new Color(180, 200, 230);

    private final I_ThumbnailProvider thumbnailProvider;
    private final int thumbWidth;
    private final int thumbHeight;
    private final int gap;

    private final List<T> photos = new ArrayList<T>();
    private final Set<File> unavailable = new HashSet<File>();
    private final List<Listener<T>> listeners = new ArrayList<Listener<T>>();

    private T selected;
    private T hovered;
    private JPopupMenu popup;

    private final GridPanel panel;
    private final JScrollPane scrollPane;

    /**
     * Creates an empty list.
     *
     * @param thumbnailProvider Gives the thumbnails of the photos.
     * @param thumbWidth        The width of a thumbnail cell in pixels.
     * @param thumbHeight       The height of a thumbnail cell in pixels.
     * @param gap               The space between the cells in pixels.
     */
    public PhotoList(I_ThumbnailProvider thumbnailProvider, int thumbWidth, int thumbHeight, int gap) {
        this.thumbnailProvider = thumbnailProvider;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.gap = gap;
        this.panel = new GridPanel();
        this.scrollPane = new JScrollPane(this.panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.getViewport().setBackground(Color.WHITE);
        setScrollMode(thumbHeight / 4);

        /* Selection, popup and hovering follow the mouse. */
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                T photo = photoAt(e.getX(), e.getY());
                if (photo != null || !SwingUtilities.isRightMouseButton(e)) {
                    select(photo);
                }
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    rightClicked(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && selected != null) {
                    for (Listener<T> l : listListeners()) {
                        l.photoSelectionDoubleclicked(PhotoList.this);
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setHovered(photoAt(e.getX(), e.getY()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHovered(null);
            }
        };
        this.panel.addMouseListener(mouse);
        this.panel.addMouseMotionListener(mouse);
    }

    /**
     * @return The component showing the list (a scroll pane).
     */
    public JComponent getComponent() {
        return this.scrollPane;
    }

    /**
     * @param popup The popup menu shown when a photo is right clicked (null for none).
     */
    public void setPopup(JPopupMenu popup) {
        this.popup = popup;
    }

    /**
     * @return The popup menu of the photos, or null.
     */
    public JPopupMenu getPopup() {
        return this.popup;
    }

    /**
     * Sets how far the list scrolls for one step of the mouse wheel or an arrow of the scroll bar.
     *
     * @param pixels The step in pixels (at least 1).
     */
    public void setScrollMode(int pixels) {
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(1, pixels));
    }

    /**
     * @param listener Told of the changes of the list.
     */
    public void addListener(Listener<T> listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * @param listener A listener added before.
     */
    public void removeListener(Listener<T> listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /* A copy of the listeners, so a listener may remove itself while told. */
    private List<Listener<T>> listListeners() {
        synchronized (this.listeners) {
            return new ArrayList<Listener<T>>(this.listeners);
        }
    }

    /**
     * Adds a photo at the end and asks its thumbnail.
     *
     * @param photo The photo.
     */
    public void addPhoto(T photo) {
        this.photos.add(photo);
        requestThumbnail(photo);
        layoutChanged();
        for (Listener<T> l : listListeners()) {
            l.photoAdded(this, photo);
        }
    }

    /**
     * Adds photos at the end.
     *
     * @param list The photos.
     */
    public void addPhotos(List<T> list) {
        for (T photo : list) {
            addPhoto(photo);
        }
    }

    /**
     * Removes a photo (a selected or hovered photo is no longer so).
     *
     * @param photo The photo.
     * @return True when the photo was listed.
     */
    public boolean removePhoto(T photo) {
        if (!this.photos.remove(photo)) {
            return false;
        }
        if (this.hovered == photo) {
            setHovered(null);
        }
        if (this.selected == photo) {
            select(null);
        }
        layoutChanged();
        for (Listener<T> l : listListeners()) {
            l.photoRemoved(this, photo);
        }
        return true;
    }

    /**
     * Removes all photos.
     */
    public void clear() {
        boolean hadSelection = this.selected != null;
        this.photos.clear();
        this.unavailable.clear();
        this.selected = null;
        this.hovered = null;
        layoutChanged();
        for (Listener<T> l : listListeners()) {
            l.photosCleared(this);
            if (hadSelection) {
                l.photoSelectionChanged(this);
            }
        }
    }

    /**
     * @return The photos, in their order (a copy).
     */
    public List<T> listPhotos() {
        return new ArrayList<T>(this.photos);
    }

    /**
     * @return The number of photos.
     */
    public int getPhotoCount() {
        return this.photos.size();
    }

    /**
     * Finds a photo by its name.
     *
     * @param name The name (file name) of the photo.
     * @return The first photo of that name, or null.
     */
    public T findPhoto(String name) {
        for (T photo : this.photos) {
            if (photo.getName().equals(name)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Selects a photo and shows it.
     *
     * @param photo A listed photo, or null to select none.
     */
    public void select(T photo) {
        if (photo != null && !this.photos.contains(photo)) {
            return;
        }
        if (photo == this.selected) {
            return;
        }
        this.selected = photo;
        if (photo != null) {
            this.panel.scrollRectToVisible(cellBounds(this.photos.indexOf(photo)));
        }
        this.panel.repaint();
        for (Listener<T> l : listListeners()) {
            l.photoSelectionChanged(this);
        }
    }

    /**
     * Selects no photo.
     */
    public void deselect() {
        select(null);
    }

    /**
     * @return The selected photo, or null.
     */
    public T getSelectedPhoto() {
        return this.selected;
    }

    /**
     * @return The photo under the mouse, or null.
     */
    public T getHoveredPhoto() {
        return this.hovered;
    }

    /**
     * Tells the listeners that a photo changed and draws it again.
     *
     * @param photo The photo.
     */
    public void photoChanged(T photo) {
        this.panel.repaint();
        for (Listener<T> l : listListeners()) {
            l.photoChanged(this, photo);
        }
    }

    /**
     * Loads the thumbnails that are not loaded yet, in this thread.
     */
    public void loadAllThumbnails() {
        for (T photo : listPhotos()) {
            if (photo.getImageInfo() == null) {
                ImageInfo info = this.thumbnailProvider.getThumbnailNow(photo.getFile(), photo.getUniqueValue());
                if (info != null && info.getImage() != null) {
                    applyThumbnail(photo, info);
                } else {
                    this.unavailable.add(photo.getFile());
                }
            }
        }
        this.panel.repaint();
    }

    /* Asks the thumbnail of a photo in the background. */
    private void requestThumbnail(T photo) {
        try {
            this.thumbnailProvider.getThumbnailLater(photo.getFile(), photo.getUniqueValue(), this);
        } catch (Exception e) {
            Message.printError("PhotoList", e, "Error while asking the thumbnail of " + photo.getName());
        }
    }

    @Override
    public void thumbnailFound(File file, ImageInfo info) {
        for (T photo : listPhotos()) {
            if (photo.getFile().equals(file) && applyThumbnail(photo, info)) {
                photoChanged(photo);
            }
        }
    }

    /*
     * Gives a photo its thumbnail once: the background load and loadAllThumbnails may both
     * deliver it, and the photo reads its metadata when given one.
     */
    private boolean applyThumbnail(T photo, ImageInfo info) {
        synchronized (photo) {
            if (photo.getImageInfo() != null) {
                return false;
            }
            photo.setImageInfo(info);
            return true;
        }
    }

    @Override
    public void thumbnailUnavailable(File file) {
        this.unavailable.add(file);
        this.panel.repaint();
    }

    /**
     * @param photo A listed photo.
     * @return True when no thumbnail could be made for it.
     */
    public boolean isThumbnailUnavailable(T photo) {
        return this.unavailable.contains(photo.getFile());
    }

    /* The photo drawn at a point of the grid, or null. */
    private T photoAt(int x, int y) {
        for (int i = 0; i < this.photos.size(); i++) {
            if (cellBounds(i).contains(x, y)) {
                return this.photos.get(i);
            }
        }
        return null;
    }

    /* Selects the photo under the mouse, tells the listeners and shows the popup. */
    private void rightClicked(MouseEvent e) {
        if (this.selected == null) {
            return;
        }
        for (Listener<T> l : listListeners()) {
            l.photoSelectionRightclicked(this);
        }
        if (this.popup != null && this.panel.isShowing()) {
            this.popup.show(this.panel, e.getX(), e.getY());
        }
    }

    /* Changes the hovered photo and tells the listeners. */
    private void setHovered(T photo) {
        if (photo == this.hovered) {
            return;
        }
        this.hovered = photo;
        this.panel.repaint();
        for (Listener<T> l : listListeners()) {
            l.photoHovered(this);
        }
    }

    /**
     * @return The number of thumbnail columns at the present width.
     */
    public int getColumnCount() {
        int width = this.scrollPane.getViewport().getWidth();
        if (width <= 0) {
            width = this.panel.getWidth();
        }
        return Math.max(1, (width - this.gap) / (this.thumbWidth + this.gap));
    }

    /**
     * The bounds of the cell of a photo (thumbnail and label) in the grid.
     *
     * @param index The index of the photo.
     * @return The bounds in pixels.
     */
    public Rectangle cellBounds(int index) {
        int columns = getColumnCount();
        int column = index % columns;
        int row = index / columns;
        return new Rectangle(this.gap + column * (this.thumbWidth + this.gap),
                this.gap + row * (this.thumbHeight + LABEL_HEIGHT + this.gap),
                this.thumbWidth, this.thumbHeight + LABEL_HEIGHT);
    }

    /* The number of photos changed: the grid gets another height. */
    private void layoutChanged() {
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * The panel that draws the cells.
     */
    private final class GridPanel extends JPanel implements Scrollable {

        private static final long serialVersionUID = 1L;

        GridPanel() {
            setBackground(Color.WHITE);
            setOpaque(true);
        }

        @Override
        public Dimension getPreferredSize() {
            int columns = getColumnCount();
            int rows = (photos.size() + columns - 1) / columns;
            return new Dimension(gap + columns * (thumbWidth + gap), gap + rows * (thumbHeight + LABEL_HEIGHT + gap));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Rectangle clip = g2.getClipBounds();
            for (int i = 0; i < photos.size(); i++) {
                Rectangle cell = cellBounds(i);
                if (clip == null || clip.intersects(cell)) {
                    paintCell(g2, photos.get(i), cell);
                }
            }
        }

        /* Draws one thumbnail, scaled into its cell, with its label. */
        private void paintCell(Graphics2D g, T photo, Rectangle cell) {
            if (photo == selected) {
                g.setColor(SELECTION_COLOR);
                g.fillRect(cell.x - 2, cell.y - 2, cell.width + 4, cell.height + 4);
            } else if (photo == hovered) {
                g.setColor(HOVER_COLOR);
                g.fillRect(cell.x - 1, cell.y - 1, cell.width + 2, cell.height + 2);
            }
            ImageInfo info = photo.getImageInfo();
            BufferedImage image = (info == null) ? null : info.getImage();
            if (image != null) {
                double scale = Math.min((double) thumbWidth / image.getWidth(), (double) thumbHeight / image.getHeight());
                int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
                int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
                g.drawImage(image, cell.x + (thumbWidth - w) / 2, cell.y + (thumbHeight - h) / 2, w, h, null);
            } else {
                g.setColor(unavailable.contains(photo.getFile()) ? Color.PINK : Color.LIGHT_GRAY);
                g.fillRect(cell.x, cell.y, thumbWidth, thumbHeight);
            }
            Image icon = photo.getTopLeftIcon();
            if (icon != null) {
                g.drawImage(icon, cell.x + 2, cell.y + 2, null);
            }
            /* The label, cut to the width of the cell. */
            String label = photo.getDisplayName();
            if (label != null) {
                FontMetrics metrics = g.getFontMetrics();
                while (label.length() > 1 && metrics.stringWidth(label) > thumbWidth) {
                    label = label.substring(0, label.length() - 1);
                }
                g.setColor(photo == selected ? Color.WHITE : photo.getLabelColor());
                g.drawString(label, cell.x + Math.max(0, (thumbWidth - metrics.stringWidth(label)) / 2),
                        cell.y + thumbHeight + LABEL_HEIGHT - metrics.getDescent() - 1);
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(gap + 2 * (thumbWidth + gap), gap + 2 * (thumbHeight + LABEL_HEIGHT + gap));
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return scrollPane.getVerticalScrollBar().getUnitIncrement();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
