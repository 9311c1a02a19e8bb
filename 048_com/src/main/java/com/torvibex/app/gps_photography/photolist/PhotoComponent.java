/*
 * Draws one photo as a focusable Swing cell: a thumbnail centred in the content area over a soft
 * shadow, a coloured frame when selected, and the photo's display name underneath. The thumbnail
 * is fetched lazily: the first paint asks the thumbnail provider for it and shows the loading
 * image in the meantime. Provider callbacks switch to the event thread, store the new image, set
 * needsRescale and repaint, so scaling happens only in paintComponent. Selection state comes from
 * PhotoList through setSelected, and the component reports a loaded thumbnail back through
 * signalPhotoChanged.
 */
package com.torvibex.app.gps_photography.photolist;

import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailUser;
import com.torvibex.app.gps_photography.thumb.ImageInfo;
import com.torvibex.app.gps_photography.thumb.ThumbnailUtil;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PhotoComponent<T extends I_PhotoListItem> extends JComponent implements I_ThumbnailUser,
        FocusListener, MouseListener {
    /**
     * Photo for this PhotoComponent
     */
    private T photo;

    /**
     * Selected status
     */
    private boolean selected;

    /**
     * Component focused or not
     */
    private boolean focused;

    /**
     * Current thumbnail, or null if the thumbnail has not been computed yet
     */
    private Image thumbnail;

    /**
     * Image for "loading image" or "image can't be loaded"
     */
    private Image loadingImage, notLoadedImage;

    /**
     * Cached and scaled thumbnail
     */
    private Image scaledThumbnail;

    /**
     * Thumbnail provider (and cacher)
     */
    private I_ThumbnailProvider thumbnailProvider;

    /**
     * Does this component need its thumbnail rescaled?
     */
    private boolean needsRescale;

    /**
     * Owning list, used here only to broadcast photoChanged once a thumbnail has arrived.
     */
    private PhotoList<T> photoList;

    public PhotoComponent(PhotoList<T> photoList, I_ThumbnailProvider thumbnailProvider,
            T photo, Image defaultThumbnail, Image notLoadedThumbnail) {
        super();

        this.photoList = photoList;
        this.thumbnailProvider = thumbnailProvider;
        this.photo = photo;
        setFocusable(true);
        addMouseListener(this);
        addFocusListener(this);

        // These 5 px insets are subtracted from the drawable width and height in paintComponent.
        setBorder(new EmptyBorder(5, 5, 5, 5));

        loadingImage = defaultThumbnail;
        notLoadedImage = notLoadedThumbnail;
        // Leaving this null makes the first paintComponent call request the thumbnail.
        thumbnail = null;

        setOpaque(false);
    }

    private void setFocused(boolean focus) {
        focused = focus;
        repaint();
    }

    /**
     * Only stores the flag and repaints; paintComponent draws the selection frame from it.
     */
    public void setSelected(boolean select) {
        selected = select;
        repaint();
    }

    public T getPhoto() {
        return photo;
    }

    /**
     * Clears the cached thumbnail of this photo and requests it again.
     */
    public void reloadThumbnail() {
        // Clearing the cached entry first makes the following request compute a new thumbnail; the
        // old image stays on screen until a callback replaces it.
        thumbnailProvider.clear(photo.getFile());
        thumbnailProvider.getThumbnailLater(photo.getFile(), this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension size = super.getSize();
        Insets insets = super.getInsets();
        int leftInset = insets.left;
        int topInset = insets.top;
        int width = size.width - insets.left - insets.right;
        // 10 px at the bottom are kept for the name label; for a 150x150 cell with 5 px insets
        // this gives a 140x130 image area.
        int height = size.height - insets.top - insets.bottom - 10;

        // Anti-aliasing on
        Graphics2D g2d = (Graphics2D) g;
        RenderingHints oldHints = g2d.getRenderingHints();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (thumbnail == null) {
            thumbnailProvider.getThumbnailLater(photo.getFile(), this);
            Message.print("PhotoComponent", "Requested thumbnail for " + photo.getDisplayName());
            // thumbnailUnavailable assigns the field on the event thread. If the field is already
            // set, it must not be replaced by the loading image.
            if (thumbnail == null) {
                thumbnail = loadingImage;
            }
            // Forces a scaled copy of the loading image to be built in this same paint.
            needsRescale = true;
        }

        if (needsRescale) {
            // Redone only after the source image changes, with a 10 px margin on each side for the
            // frame and shadow; the 140x130 area from above gives a 120x110 box.
            scaledThumbnail = ThumbnailUtil.generateThumb(thumbnail, width - 20, height - 20);
            needsRescale = false;
        }

        // Draw the photo's image at the center of the component
        int x = (width - scaledThumbnail.getWidth(null)) / 2;
        int y = (height - scaledThumbnail.getHeight(null)) / 2;

        if (selected) {
            x = (width - scaledThumbnail.getWidth(null)) / 2;
            y = (height - scaledThumbnail.getHeight(null)) / 2;

            int imageWidth = scaledThumbnail.getWidth(null);
            int imageHeight = scaledThumbnail.getHeight(null);

            // The outer rectangle extends 4 px beyond the image on every side, and the inner one
            // matches the image exactly.
            RoundRectangle2D outside = new RoundRectangle2D.Double(leftInset + x - 4,
                    topInset + y - 4, imageWidth + 8, imageHeight + 8, 5, 5);
            RoundRectangle2D inside = new RoundRectangle2D.Double(leftInset + x, topInset + y,
                    imageWidth, imageHeight, 5, 5);

            // Selection frame: outer rounded rectangle with the inner one as a second part
            CoordinateModel cm = CoordinateModel.CM_2D;
            SPath shape = new SPath(cm, outside);
            shape.addPart(new SPath(cm, inside).getPart(0));

            g.setColor(new Color(0x6EA0AA));
            g2d.fill(shape);
        }

        DropShadowPanel ds = new DropShadowPanel();
        ds.setDistance(0);
        ds.setShadowSize(10);
        ds.setShadowOpacity(0.75f);

        // Opaque color
        BufferedImage blackImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D black2d = (Graphics2D) blackImage.getGraphics();
        black2d.setColor(OrbitColor.BLACK);
        black2d.fillRect(x, y, scaledThumbnail.getWidth(null), scaledThumbnail.getHeight(null));
        black2d.dispose();
        BufferedImage res = ds.createDropShadow(blackImage);

        // The shadow result is centred by its own size, independent of the canvas it was made
        // from.
        g.drawImage(res, leftInset + (width - res.getWidth()) / 2 , topInset + (height - res.getHeight()) / 2, null);


        int code2 = (width - scaledThumbnail.getWidth(null)) / 2;
        int code3 = (height - scaledThumbnail.getHeight(null)) / 2;
        g.setColor(OrbitColor.BLACK);
        // Black fill behind the image shows through any transparent parts of the thumbnail.
        g.fillRect(leftInset + code2, topInset + code3, scaledThumbnail.getWidth(null), scaledThumbnail.getHeight(null));
        g.drawImage(scaledThumbnail, leftInset + code2, topInset + code3, null);
        g.setColor(new Color(0x545454));
        // One is subtracted because drawRect covers one pixel more than the given width and
        // height.
        g.drawRect(leftInset + code2, topInset + code3, scaledThumbnail.getWidth(null) - 1, scaledThumbnail.getHeight(null) - 1);


        // The original hints come back before the text is drawn, so anti-aliasing does not carry
        // over to the label.
        g2d.setRenderingHints(oldHints);

        // Photo name, at its center, just below the image (with a bit of padding)
        String name = photo.getDisplayName();
        int titleWidth = (int) ((g.getFontMetrics().getStringBounds(name, g)).getWidth());
        int titleX = (width - titleWidth) / 2;
        g.setColor(photo.getLabelColor());
        // The baseline at topInset + height + 10 minus the descent puts the text's lowest pixels
        // at the top of the bottom inset, inside the reserved 10 px strip.
        g.drawString(name, titleX + 3, topInset + height + 10 - g.getFontMetrics().getDescent());
    }

    @Override
    // Called in background task
    public void thumbnailFound(File file, final ImageInfo thumbnail) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The photo's image info is updated and the list's listeners are told before the
                // new image is shown.
                photo.setImageInfo(thumbnail);
                photoList.signalPhotoChanged(photo);
                PhotoComponent.this.thumbnail = thumbnail.getImage();
                needsRescale = true;
                revalidate();
                repaint();
            }
        });
    }

    @Override
    public void thumbnailUnavailable(File file) {
        // Like thumbnailFound, this updates the fields on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Replaces either the loading image or an earlier thumbnail; needsRescale then
                // builds the scaled copy on the next paint.
                thumbnail = notLoadedImage;
                needsRescale = true;
                revalidate();
                repaint();
            }
        });
    }

    @Override
    public void focusGained(FocusEvent e) {
        setFocused(true);
    }

    @Override
    public void focusLost(FocusEvent e) {
        setFocused(false);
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
        // Only takes keyboard focus; PhotoList, registered as a second mouse listener, handles the
        // selection for the same press.
        requestFocusInWindow();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

}
