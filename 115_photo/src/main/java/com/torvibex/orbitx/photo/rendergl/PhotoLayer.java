package com.torvibex.orbitx.photo.rendergl;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.image.ImageBlock;
import com.torvibex.orbit.core.rendergl.image.ImageBlockGrid;
import com.torvibex.orbit.core.rendergl.image.ImageBlockLevelSorter;
import com.torvibex.orbit.core.rendergl.image.ImageTextureMR;
import com.torvibex.orbit.core.rendergl.image.ImageTextureShaderMR;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderPNG;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The 'PhotoLayer' class displays a photo image, optionally with a triangle overlay on top of the photo.
 */
public final class PhotoLayer extends ViewLayer {

    private static final String MODULE="PhotoLayer";

    private String resourceName;
    private String photoFilename;
    private String photoName;

    private PhotoProjection photoProjection;
    private boolean backdrop;

    private APromise<ViewLayer> readyPromise;
    private TiledImageSet tiledImageSet;
    private boolean previewEnabled;
    private boolean previewStarted;
    private int previewLevel;
    private int levelIndex;
    private APromise<ViewLayer> lowResPromise;
    private ImageTextureMR imageTexture;
    private boolean loadingBlocks;

    private ObjectPool objectPool;
    private PhotoRenderer renderer;
    private ViewRenderManager renderManager;

    private double brightness;

    private ImageLoader overlayImage;
    private GLTexture overlayTexture;
    private ArrayList<Point2D.Double> overlayPhotoPoints;
    private ArrayList<Point2D.Double> overlayImagePoints;
    private double triangleTransparency;
    private boolean previewLocked;
    private int previewExtraQuality;

    /**
     * Creates a 'backdrop photo' for a view.
     *
     * The backdrop photo takes the view CRS and position.
     *
     * @param filename The file name of the backdrop photo image.
     * @return The photo layer.
     */
    public static PhotoLayer createBackdropLayer(String filename, IMapViewer mapViewer) throws Exception {
        // For a backdrop, the position CRS and position set here are overwritten from the view in
        // prepareToRender. The camera stays as given.
        PanoramaCamera cam = new PanoramaCamera("", 0, 1000, 500, 0.5, 0.5);
        PhotoProjection proj = new PhotoProjection(cam, "4326", new ReferenceFrame(new OPoint3D(0.0, 0.0, 0.0, false), 0, 0, 0), null);
        PhotoLayer pi = new PhotoLayer(filename, proj, mapViewer);
        pi.backdrop = true;
        return pi;
    }

    /**
     * Create a photo.
     *
     * The filename must point to a file with a valid photo image
     * (a registered tiled image format, or a jpg or png image).
     *
     * @param filename The file name of the photo image.
     * @param photo The photo projection for the image.
     */
    public PhotoLayer(String filename, PhotoProjection photo, IMapViewer mapViewer) throws Exception {
        // Both start as the same file. setResourceName changes only resourceName, which is used
        // for the extension check and the overlay file names. The image itself is always read from
        // photoFilename.
        this.resourceName = filename;
        this.photoFilename = filename;
        this.photoProjection = photo;
        this.backdrop = false;
        this.previewExtraQuality = 0;

        this.photoName = FileSystem.getName(filename, false);

        Message.print(MODULE, "Showing photo image '" + filename + "'");
        Message.print(MODULE, "Photo '" + photoName + "' has projection " + photo);

        this.objectPool = new ObjectPool(this.photoProjection.getPositionCRS(), this.photoProjection.getPosition(),
                                         770, ObjectFormat.getObjectSize(770));
        this.renderer = new PhotoRenderer(this.photoProjection,
                                          PhotoShaderFactory.createPhotoShader(photo),
                                          PhotoShaderFactory.createLensDistortionShader(photo),
                                          new ImageTextureShaderMR());
        this.renderManager = null;

        this.brightness = 0;

        // ************* image
        this.readyPromise = new APromise<>();
        this.tiledImageSet = null;
        this.previewEnabled = true;
        this.previewStarted = false;
        // -1 means the preview level has not been computed yet.
        this.previewLevel =-1;
        this.levelIndex = 0;
        this.lowResPromise = new APromise<>();
        this.imageTexture = null;
        this.loadingBlocks = false;
        this.openPhoto(mapViewer);

        // *************  triangle overlay
        this.overlayImage = null;
        this.overlayTexture = null;
        this.overlayPhotoPoints = null;
        this.overlayImagePoints = null;
        this.triangleTransparency = 0;
    }

    /**
     * Returns the photo brightness (originally zero).
     *
     * @return The photo brightness.
     */
    public final double getBrightness() {
        return this.brightness;
    }


    /**
     * Sets the photo brightness (original value is zero).
     *
     * Brightness is used only by the displaying the photo (when one of the "render" methods
     * is called).
     *
     * @param brightness The new brightness value.
     */
    public final void setBrightness(double brightness) {
        this.brightness = brightness;
    }


    public final PhotoProjection getPhotoProjection() {
        return this.photoProjection;
    }


    /**
     * Returns true if the image preview is locked, false otherwise.
     *
     * @return The image preview flag.
     */
    public final boolean getPreviewLocked() {
        return this.previewLocked;
    }


    /**
     * Sets the image preview flag.
     *
     * When the preview is locked (true), the photo will always be shown using the initial preview level.
     *
     * @param lock The new preview flag.
     */
    public final void setPreviewLocked(boolean lock) {
        this.previewLocked = lock;
    }


    /**
     * Gets the extra preview quality parameter.
     *
     * @return The extra preview quality parameter (zero if not applied).
     */
    public final int getPreviesExtraQuality() {
        return this.previewExtraQuality;
    }


    /**
     * Sets the extra preview quality parameter.
     *
     * If the quality parameter is zero, then there is no extra quality (and thus no increase in loading time).
     * If the parameter is larger than zero, then the preview level is that many levels more detailed than the default
     * preview level, and thus takes more time to load.
     * If the parameter is -99, then the last image level is used as preview level.
     *
     * @param extraQuality The new extra quality parameter.
     */
    public final void setPreviewExtraQuality(int extraQuality) {
        this.previewExtraQuality = extraQuality;
    }


    /**
     * Open the photo. It is retrieved as a tiled image according to the TiledImageSet format,
     * or loaded as a basic jpg or png image.
     *
     * @return Always true (errors reject the ready promise).
     */
    private boolean openPhoto(IMapViewer mapViewer) throws Exception {
        // Block size passed for the single-image (jpg or png) path. The tiled path computes its
        // own.
        int texMR=0;

        try {
            // **************************************************************************
            // * 1a) trying to find a registered tiled image reader for the filename
            Message.print(MODULE, "Opening photo image '"+this.photoFilename+"'");
            this.tiledImageSet = TiledImageFactory.getImageReader(this.photoFilename);

            // **************************************************************************
            // * 1b) no tiled image reader is registered for this, so trying a basic image (jpg, png) loader
            if (this.tiledImageSet==null) {
                // read the file data
                byte[] data = FileSystem.readFile(this.photoFilename);
                String extension;

                // **************************************************************************
                // * base format reader(jpg, png)
                // *
                ImageLoader imageLoader;
                // The extension comes from resourceName, which equals photoFilename when the layer
                // is built. Matching ignores case.
                extension = FileSystem.getExtension(this.resourceName);

                String resourceName = this.resourceName;
                ByteBufferRange range = new ByteBufferRange(data, 0, data.length);
                if (Strings.equalsIgnoreCase(extension, "jpeg")) {
                    imageLoader = new ImageLoaderJPG(range.getBuffer(), range.getOffset(), range.getSize(), new Rectangle(0,0,0,0), null);
                }
                else if (Strings.equalsIgnoreCase(extension, "jpg")) {
                    imageLoader = new ImageLoaderJPG(range.getBuffer(), range.getOffset(), range.getSize(), new Rectangle(0,0,0,0), null);
                }
                else if (Strings.equalsIgnoreCase(extension, "png")) {
                    imageLoader = new ImageLoaderPNG(range.getBuffer(), range.getOffset(), range.getSize(), new Rectangle(0,0,0,0), null);
                }
                else {
                    // With no reader, tiledImageSet and imageTexture stay null, the ready promise
                    // is still resolved below, and rendering skips the image.
                    imageLoader = null;
                }

                if (imageLoader==null) {
                    Message.print(MODULE, "Found no reader for photo image '"+this.photoFilename+"'");
                }
                else {
                    // load
                    imageLoader.load();
                    Rectangle rect = imageLoader.getBounds();
                    RGBTileImage tiledImage = new RGBTileImage(0, imageLoader, "image/jpg", rect.width, rect.height, null);
                    RGBTileImageSet imageSet = new RGBTileImageSet(this.photoFilename, tiledImage);

                    this.tiledImageSet = imageSet;
                    this.imageTexture = new ImageTextureMR(this.tiledImageSet, texMR);
                }
            }

            else {
                // **************************************************************************
                // * 2) a registered tiled image reader is supporting the filename
                this.tiledImageSet = this.tiledImageSet.openFileAsync(this.photoFilename);

                TiledImage tiledImage = this.tiledImageSet.getTiledImage(0);
                Message.print(MODULE, "Opened photo image '"+this.photoFilename+"' ("
                                       + tiledImage.getWidth() + "x" + tiledImage.getHeight() + ")");

                // check if small view
                int texMRSize = 1000;
                if ((mapViewer!=null) && (mapViewer.getDisplayViewProjection()!=null)) {
                    ViewProjection viewProjection = mapViewer.getDisplayViewProjection();
                    // View size in millions of pixels. For example, 800x600 gives 0.48, which is
                    // below 0.5 and counts as a small view.
                    double textureMP = ((double)viewProjection.getWidth()/1000) * ((double)viewProjection.getHeight()/1000);
                    if ((textureMP<0.5) && (!this.previewLocked)) {
                        // disable split texture
                        texMRSize = tiledImage.getTileWidth();
                        this.previewEnabled = false;
                        Message.print(MODULE, "Detected small view for image '"+this.photoFilename+"', disabling preview");
                    }
                }

                // create texture
                Message.print(MODULE, "Creating multi-resolution image texture (blocksize "+texMRSize+") of photo '"+this.photoName+"'");
                this.imageTexture = new ImageTextureMR(this.tiledImageSet, texMRSize);

                // load tiledImage metadata
                TileData.loadTileMetadata(this.imageTexture.getImageReader());
            }

            Message.print(MODULE, "Photo '"+this.photoName+"' layer is ready");
            // openPhoto runs inside the constructor, so the ready promise is already settled when
            // the constructor returns. Open errors reject the promise instead of being thrown.
            this.readyPromise.resolve(this);
        }
        catch (Exception ex) {
            Message.printError(MODULE, ex,"Photo '"+this.photoName+"' layer failed to open!");
            this.readyPromise.reject(new RuntimeException("Error opening image."));
        }

        // repaint after promise is done
        if (mapViewer!=null) {
            // The repaint happens whether the open succeeded or failed.
            mapViewer.repaint(true);
        }
        return true;
    }

    /**
     * Closes the current object.
     *
     * @param gl Current OpenGL context
     */
    public final void close(GLGraphics gl) {
        // Without a context, the last frame's context is used so GPU textures can still be
        // released.
        if ((gl==null) && (this.renderManager!=null)) {
            gl = this.renderManager.getLastFrameGL();
        }
        if (this.imageTexture!=null) {
            this.imageTexture.close(gl);
            this.imageTexture = null;
        }
        if ((this.overlayTexture!=null) && (gl!=null)) {
            gl.deleteTexture(this.overlayTexture);
            this.overlayTexture = null;
        }
        if (this.renderer!=null) {
            // Setting renderer to null is what marks the layer as closed in isClosed.
            this.renderer.close(gl);
            this.renderer = null;
        }
        this.objectPool = null;
        this.renderManager = null;
    }

    /**
     * Returns true if this data is closed, false otherwise.
     *
     * @return The closed state.
     */
    public final boolean isClosed() {
        boolean closed;
        // Closed state depends only on the renderer.
        if (this.renderer == null) {
            closed = true;
        }
        else {
            closed = false;
        }
        return closed;
    }

    /**
     * Returns a promise which is resolved when the data is ready for full display.
     *
     * @return A promise.
     */
    public final APromise<ViewLayer> isReady() {
        return this.readyPromise;
    }

    /**
     * Returns a promise which is resolved when the data is ready for display at low resolution.
     *
     * @return A promise.
     */
    public final APromise<ViewLayer> isLowResolutionLoaded() {
        return this.lowResPromise;
    }

    /**
     * Returns the resource name of the image data.
     *
     * @return The resource name.
     */
    public final String getResourceName() {
        return this.resourceName;
    }

    /**
     * Sets the resource name for the layer.
     *
     * @param name The new name.
     */
    final void setResourceName(String name) {
        this.resourceName = name;
    }

    /**
     * Returns the data content type (for 3D data).
     *
     * @return The data type ('DataContentTypes.TIN').
     */
    public final DataContentType getDataContentType() {
        return DataContentTypes.TIN;
    }

    /**
     * Returns the data bounds.
     *
     * The bounds contain the photo position (they are empty for a backdrop photo)
     * and are expressed in the photo position CRS.
     *
     * @return The 3D bounds of the data.
     */
    public final CRSSpatialBounds getDataBounds() {
        SpatialBounds bounds = new SpatialBounds();
        // A backdrop has no fixed position, so its bounds stay empty.
        if (!this.backdrop) {
            bounds.addPoint(this.photoProjection.getPosition());
        }
        return new CRSSpatialBounds(this.photoProjection.getPositionCRS(), bounds);
    }

    /**
     * Returns the current data blocks.
     *
     * @return The data blocks of the object pool.
     */
    public final ArrayList<DataBlock> getDataBlocks() {
        return this.objectPool.listDataBlocks();
    }

    /**
     * Performs data garbage collection (nothing to do for a photo layer).
     *
     * @param manager The view render manager.
     */
    public final void doGarbageCollect(ViewRenderManager manager) {
    }

    /**
     * Find the preview level for an image of the specified size.
     *
     * @param width The image width.
     * @param height The image height.
     * @param levelCount The image level count.
     * @param targetMP The target size in megapixels.
     * @param objectID The object identifier.
     * @return The preview level.
     */
    private static int findPreviewLevel(int width, int height, int levelCount, double targetMP, String objectID) {
        double diffMP;
        double prevMinDiffMP;
        int levelIndex;
        int levelWidth;
        int levelHeight;
        int minDiffResolutionIndex;
        int minDiffWidth;
        int minDiffHeight;

        // A single-level image always previews at level 0, and no message is printed.
        if (levelCount < 2) {
            return 0;
        }
        minDiffResolutionIndex  = -1;
        prevMinDiffMP   = 0;
        minDiffWidth    = 0;
        minDiffHeight   = 0;
        levelWidth = width;
        levelHeight = height;
        for (levelIndex=0; levelIndex<levelCount; levelIndex++) {
            // Compares the target with each level's size in 1024x1024 megapixels, halving the size
            // per level. For a 4000x3000 image with target 0.512: level 1 (2000x1500) is 2.86,
            // level 2 (1000x750) is 0.715 (diff 0.203) and level 3 (500x375) is 0.179 (diff
            // 0.333). Level 2 is chosen.
            diffMP = Math.abs(targetMP - (((double)levelWidth )/1024.0)
                                       * (((double)levelHeight)/1024.0));
            // The first level seeds the minimum. Strict '<' keeps the lower (more detailed) index
            // when two levels are equally close.
            if ((minDiffResolutionIndex < 0) || (diffMP < prevMinDiffMP)) {
                prevMinDiffMP = diffMP;
                minDiffResolutionIndex = levelIndex;
                minDiffWidth  = levelWidth;
                minDiffHeight = levelHeight;
            }
            levelWidth  = Numbers.divInt(levelWidth ,2);
            levelHeight = Numbers.divInt(levelHeight,2);
        }
        Message.print(MODULE, "Photo '" + objectID + "' preview level is " + minDiffResolutionIndex + " (" + minDiffWidth + "x" + minDiffHeight + ")");
        return minDiffResolutionIndex;
    }

    /**
     * Finds the display level for a perspective photo o a panoramic photo projection (using the field-of-view method).
     *
     * @param photoCamera The photo camera.
     * @param imageTexture The image texture.
     * @param mapProjection The map projection.
     * @param objectID The object identifier.
     * @return The display level (zero if the image has only one level).
     */
    private static int findImageLevel(PhotoCamera photoCamera, ImageTextureMR imageTexture, ViewProjection mapProjection, String objectID) {
        int levelIndex;
        double pixelSizeView;
        double pixelSizeImage;
        double fovAlphaX;

        // find level
        pixelSizeView = mapProjection.getRaster().getFieldOfViewX() / mapProjection.getWidth();
        fovAlphaX = photoCamera.getFOV();
        // Level index grows as images get smaller, so angular pixel size grows with it. The loop
        // returns the first level whose pixel is at least as large as a view pixel. If no level
        // qualifies, it returns the last level. With one level the loop never runs and 0 is
        // returned. Both FOV values must use the same unit.
        for (levelIndex=0; levelIndex+1<imageTexture.getImageReader().getTiledImageCount(); levelIndex++) {
            // Example: with camera FOV 360 and view pixels of 0.05, widths 16000, 8000 and 4000
            // give 0.0225, 0.045 and 0.09, so level 2 is found.
            pixelSizeImage = fovAlphaX / imageTexture.getImageReader().getTiledImage(levelIndex).getWidth();
            if (pixelSizeImage >= pixelSizeView) {
                Message.print(MODULE, "Found image level " + levelIndex + " pixelsize " + pixelSizeImage + " for view " + pixelSizeView + " of photo '" + objectID + "'");
                break;
            }
        }
        return levelIndex;
    }

    /**
     * Loads in the GPU card the texture for a level of a photo image.
     *
     * @param gl The OpenGL context.
     * @param photoLayer The layer.
     * @param imageTexture The image texture.
     * @param levelIndex The image level index.
     * @param promiseLevel The promise to notify (null = none).
     * @param renderManager The render manager (null = none).
     * @param objectID The object identifier.
     */
    private static boolean loadLevelBlocks(GLGraphics gl, PhotoLayer photoLayer, ImageTextureMR imageTexture, int levelIndex, APromise<ViewLayer> promiseLevel, ViewRenderManager renderManager, String objectID) throws Exception {
        int blockIndexX;
        int blockIndexY;

        // Every block of the level is created, not only the visible ones. This runs synchronously
        // with the given GL context.
        ImageBlockGrid blockGrid = imageTexture.getLevelGrid(levelIndex);
        Message.print(MODULE, "Loading image level " + levelIndex + " in " + blockGrid.getBlockCountX() + "x" + blockGrid.getBlockCountY() + " texture blocks for photo '" + objectID+"'");

        for (blockIndexY=0; blockIndexY<blockGrid.getBlockCountY(); blockIndexY++) {
            for (blockIndexX=0; blockIndexX<blockGrid.getBlockCountX(); blockIndexX++) {
                ImageBlock block = blockGrid.getBlock(blockIndexX, blockIndexY);
                block = block.createTexture(gl);
                if (renderManager!=null) {
                    block.setAccessTime(renderManager.getFrameTime());
                }
            }
        }

        Message.print(MODULE, "Loaded image level " + levelIndex + " in " + blockGrid.getBlockCountX() + "x" + blockGrid.getBlockCountY() + " texture blocks for photo '" + objectID+"'");

        // notify level ready
        if (promiseLevel != null) {
            // if a level was loaded, fire resolve signal
            promiseLevel.resolve(photoLayer);
        }
        if (renderManager!=null) {
            renderManager.requestRepaint();
        }
        return true;
    }

    /**
     * Finds the blocks of the specified image level that may be visible in the map projection.
     *
     * @param imageTexture The image texture.
     * @param levelIndex The image level index.
     * @param mapProjection The map projection.
     * @param photoProjection The photo projection.
     * @param objectID The object identifier.
     * @return The blocks that may be displayed.
     */
    private static ArrayList<ImageBlock> findDisplayBlocks(ImageTextureMR imageTexture, int levelIndex, ViewProjection mapProjection, PhotoProjection photoProjection, String objectID) {
        OPoint3D ownLineOfSightDirection;
        double photoCenterAzim;
        double photoCenterTilt;
        int blockIndexX;
        int blockIndexY;
        double photoBlockAzim;
        double photoBlockTilt;
        double angle00;
        double angle10;
        double angle01;
        double angle11;
        double angleXm;
        double angleXM;
        double angleError;
        int levelFactor;
        ImageBlockGrid blockGrid;
        double imageSizeX;
        double imageSizeY;
        OPoint3D c;
        OPoint3D c00;
        OPoint3D c10;
        OPoint3D c01;
        OPoint3D c11;
        OPoint3D ownLineOfSightDirP;
        OPoint3D pC;
        ImageBlock block;
        Rectangle blockBounds;
        OPoint3D p00;
        OPoint3D p10;
        OPoint3D p01;
        OPoint3D p11;
        OPoint3D pXm;
        OPoint3D pXM;
        OPoint3D o;
        ArrayList<ImageBlock> allBlocks;

        allBlocks = new ArrayList<>();
        // Returns an empty list for a missing or closed texture, or for a level out of range,
        // which includes -1.
        if (imageTexture == null) {
            return allBlocks;
        }
        if (imageTexture.isClosed()) {
            return allBlocks;
        }

        // **************************************************************************************************
        // * check level index
        if ((levelIndex < 0) || (levelIndex >= imageTexture.getLevelCount())) {
            return allBlocks;
        }

        // **************************************************************************************************
        // * check if image grid is available (else, return an empty list)
        imageSizeX = (double) imageTexture.getImageReader().getTiledImage(0).getWidth() / photoProjection.getCamera().getWidth();
        imageSizeY = (double) imageTexture.getImageReader().getTiledImage(0).getHeight() / photoProjection.getCamera().getHeight();
        // Each level is taken to be half the size of the one before, so level n pixels are 2^n
        // level 0 pixels. Level 3 gives 8.
        levelFactor = (1 << levelIndex);
        blockGrid = imageTexture.getLevelGrid(levelIndex);
        if (blockGrid==null) {
            Message.print(MODULE, "No image grid to find display blocks of photo '"+objectID+"'");
            return allBlocks;
        }

        // **************************************************************************************************
        // * the photo is viewed through the map projection
        ViewProjection mapPhoto = mapProjection;

        // **************************************************************************************************
        // * compute axis and angle enclosing the view
        o = OPoint3D.create();
        c = OPoint3D.create();
        mapPhoto.getRaster().pixelToView(0.5 * mapPhoto.getWidth(), 0.5 * mapPhoto.getHeight(), o, c);
        c00 = OPoint3D.create();
        mapPhoto.getRaster().pixelToView(0, 0, o, c00);
        c10 = OPoint3D.create();
        mapPhoto.getRaster().pixelToView(mapPhoto.getWidth(), 0, o, c10);
        c01 = OPoint3D.create();
        mapPhoto.getRaster().pixelToView(0, mapPhoto.getHeight(), o, c01);
        c11 = OPoint3D.create();
        mapPhoto.getRaster().pixelToView(mapPhoto.getWidth(), mapPhoto.getHeight(), o, c11);
        angle00 = OPoint3D.getAngle(c00, c);
        angle10 = OPoint3D.getAngle(c10, c);
        angle01 = OPoint3D.getAngle(c01, c);
        angle11 = OPoint3D.getAngle(c11, c);
        // 180/PI converts the radian angle to degrees. The widest corner angle from the view
        // center is the half-angle of a cone around the line of sight.
        angleXm = Math.max(0, 180.0 / Math.PI * Math.max(Math.max(angle00, angle10), Math.max(angle01, angle11)));
        // Pan and tilt are read after swapping Y and Z. The swap result is not assigned, so it
        // acts on c itself, which is why the corner angles above must be computed first.
        ViewProjection.swapPointYZ(c);
        photoCenterAzim = ViewProjection.getPanAngle(c);
        photoCenterTilt = ViewProjection.getTiltAngle(c);

        // Packs the view cone as pan (x), tilt (y) and half-angle in degrees (z).
        ownLineOfSightDirP = new OPoint3D(photoCenterAzim, photoCenterTilt, angleXm, false);

        for (blockIndexY=0; blockIndexY<blockGrid.getBlockCountY(); blockIndexY++) {
            for (blockIndexX=0; blockIndexX<blockGrid.getBlockCountX(); blockIndexX++) {
                // **************************************************************************************************
                // * initialize image block iteration
                block = blockGrid.getBlock(blockIndexX, blockIndexY);
                blockBounds =block.getPixelExtent();

                // **************************************************************************************************
                // * compute block axis and angle enclosing 'block part on panorama image'
                pC = OPoint3D.create();
                p00= OPoint3D.create();
                p10= OPoint3D.create();
                p01= OPoint3D.create();
                p11= OPoint3D.create();
                pXm= OPoint3D.create();
                pXM= OPoint3D.create();
                photoProjection.getDirectionWorld(0, blockBounds.getCenterX()*levelFactor/imageSizeX, blockBounds.getCenterY()*levelFactor/imageSizeY, pC);
                // Directions are brought into the view frame so they are comparable with the view
                // cone computed above.
                mapPhoto.worldRelativeToView(pC, pC);
                photoProjection.getDirectionWorld(0, blockBounds.getMinX()*levelFactor/imageSizeX,    blockBounds.getMinY()*levelFactor/imageSizeY, p00);
                mapPhoto.worldRelativeToView(p00, p00);
                photoProjection.getDirectionWorld(0, blockBounds.getMaxX()*levelFactor/imageSizeX,    blockBounds.getMinY()*levelFactor/imageSizeY, p10);
                mapPhoto.worldRelativeToView(p10, p10);
                photoProjection.getDirectionWorld(0, blockBounds.getMinX()*levelFactor/imageSizeX,    blockBounds.getMaxY()*levelFactor/imageSizeY, p01);
                mapPhoto.worldRelativeToView(p01, p01);
                photoProjection.getDirectionWorld(0, blockBounds.getMaxX()*levelFactor/imageSizeX,     blockBounds.getMaxY()*levelFactor/imageSizeY, p11);
                mapPhoto.worldRelativeToView(p11, p11);

                photoProjection.getDirectionWorld(0, blockBounds.getMinX()*levelFactor/imageSizeX,    blockBounds.getCenterY()*levelFactor/imageSizeY, pXm);
                mapPhoto.worldRelativeToView(pXm, pXm);
                photoProjection.getDirectionWorld(0, blockBounds.getMaxX()*levelFactor/imageSizeX,    blockBounds.getCenterY()*levelFactor/imageSizeY, pXM);
                mapPhoto.worldRelativeToView(pXM, pXM);

                angle00 = OPoint3D.getAngle(p00, pC);
                angle10 = OPoint3D.getAngle(p10, pC);
                angle01 = OPoint3D.getAngle(p01, pC);
                angle11 = OPoint3D.getAngle(p11, pC);
                // The block half-angle is the largest angle from the block center to its corners
                // and edge points, in degrees.
                angleXm = Math.max(0, 180.0 / Math.PI * Math.max(Math.max(angle00, angle10), Math.max(angle01, angle11)));
                angleXM =Math.max(180.0 / Math.PI * OPoint3D.getAngle(pXm, pC), 180.0 / Math.PI * OPoint3D.getAngle(pXM, pC));
                angleXm = Math.max(angleXm, angleXM);

                ViewProjection.swapPointYZ(pC);
                photoBlockAzim = ViewProjection.getPanAngle(pC);
                photoBlockTilt = ViewProjection.getTiltAngle(pC);

                // **************************************************************************************************
                // * compute if the view cone and the block cone intersect
                OPoint3D hisLineOfSightDirection = new OPoint3D(photoBlockAzim, photoBlockTilt, angleXm, false);
                // Both cone axes are rebuilt as unit vectors by tilting and then panning +Z, so
                // the angle between them can be measured directly.
                OPoint3D hisLineOfSightDirection2 = new OPoint3D(0.0, 0.0, 1.0, true);
                ViewProjection.rotateTilt(hisLineOfSightDirection2, hisLineOfSightDirection.getY());
                ViewProjection.rotatePan(hisLineOfSightDirection2, hisLineOfSightDirection.getX());
                ownLineOfSightDirection = new OPoint3D(0.0, 0.0, 1.0, true);
                ViewProjection.rotateTilt(ownLineOfSightDirection, ownLineOfSightDirP.getY());
                ViewProjection.rotatePan(ownLineOfSightDirection, ownLineOfSightDirP.getX());
                angleError = 180.0 / Math.PI * OPoint3D.getAngle(hisLineOfSightDirection2, ownLineOfSightDirection);
                // The view cone and the block cone overlap when the angle between their axes is at
                // most the sum of their half-angles, all in degrees. For example, a view
                // half-angle of 40, a block half-angle of 10 and axes 45 apart give 45 <= 50, so
                // the block is kept. The test only says a block may be visible.
                if (angleError <= (hisLineOfSightDirection.getZ()+ownLineOfSightDirP.getZ())) {
                    allBlocks.add(block);
                }
            }
        }
        return allBlocks;
    }

    /**
     * Collects the block to render for the specified block.
     *
     * If the block texture is ready, the block is added to the render list. Otherwise, a block whose
     * texture is not yet created is added to the refresh list, and the nearest parent block with
     * a ready texture is added to the render list instead.
     *
     * @param block The image block.
     * @param refreshArray The array of blocks whose textures must be created.
     * @param renderArray The array of blocks to render.
     * @param imageTexture The image texture.
     */
    private static void collectBlocks(ImageBlock block, ArrayList<ImageBlock> refreshArray, ArrayList<ImageBlock> renderArray, ImageTextureMR imageTexture) {
        // Walks from the block up through its parents until a block with a ready texture is found,
        // and renders that one instead. Only the starting block is queued for creation, and only
        // if its texture is not yet created. A created but not-ready block is not queued again. If
        // no ancestor is ready, nothing is rendered for this block. The contains checks keep both
        // lists free of duplicates when several blocks share a parent.
        ImageBlock parentBlock;

        collectBlocks:
        while (true) {
            if (block.isTextureReady()) {
                // if the block texture is ready, add to displayed textures
                if (!renderArray.contains(block)) {
                    renderArray.add(block);
                }
                break collectBlocks;
            }
            if ((!block.isTextureCreated()) && (!refreshArray.contains(block))) {
                // store the block in refresh data array
                refreshArray.add(block);
            }
            parentBlock = block.getParentBlock(imageTexture);
            while (parentBlock != null) {
                if (parentBlock.isTextureReady()) {
                    // continue with the ready parent block
                    block = parentBlock;
                    // On the next pass the parent is ready, so it goes into the render list and
                    // the loop ends.
                    continue collectBlocks;
                }
                parentBlock = parentBlock.getParentBlock(imageTexture);
            }
            break collectBlocks;
        }
    }

    private static void collectRenderBlocks(ArrayList<ImageBlock> in_ImageBlocks, ArrayList<ImageBlock> loadArray, ArrayList<ImageBlock> renderArray, String objectID, ImageTextureMR imageTexture) {
        // find blocks to load and render
        loadArray.clear();
        renderArray.clear();
        for (ImageBlock block : in_ImageBlocks) {
            collectBlocks(block, loadArray, renderArray, imageTexture);
        }

        // sort arrays
        Collections.sort(renderArray, new ImageBlockLevelSorter(true));
        Collections.sort(loadArray, new ImageBlockLevelSorter(true));

        // print message
        if (Settings.isDebug()) {
            Message.print(MODULE, "Loading "+loadArray.size()+" blocks, rendering "+renderArray.size()+" of photo '"+objectID+"'");
        }
    }

    /**
     * Creates the textures of the first blocks to refresh (one block with preview, four otherwise).
     *
     * @param gl The OpenGL context.
     * @param refreshArray The array of blocks whose textures must be created.
     * @param accessTime The current access time (seconds).
     * @return The blocks whose textures were created (null if a load is already running, the refresh array in case of error).
     */
    private ArrayList<ImageBlock> createBlockTextures(GLGraphics gl, ArrayList<ImageBlock> refreshArray, double accessTime) {
        int blockCount;
        ArrayList<ImageBlock> imageBlocks;

        try {
            imageBlocks = new ArrayList<>();
            // Limits how many textures are created per frame: one while a preview is in use, four
            // otherwise. The refresh list is sorted before this, so the first entries are taken.
            if (this.previewEnabled) {
                blockCount = 1;
            }
            else {
                blockCount = 4;
            }
            for (int blockIndex=0; blockIndex<refreshArray.size(); blockIndex++) {
                imageBlocks.add(refreshArray.get(blockIndex));
                if (imageBlocks.size() >= blockCount) {
                    break;
                }
            }
            // The list is built before this check, but nothing is created while another creation
            // is running. Callers ignore the returned list.
            if (this.loadingBlocks) {
                return null;
            }

            // load blocks
            this.loadingBlocks = true;
            Message.print(MODULE, "Creating "+imageBlocks.size()+" block textures");
            // Access times are set on the blocks returned by createTextures, not on the input
            // list.
            imageBlocks = ImageBlock.createTextures(gl, imageBlocks);
            for (ImageBlock block: imageBlocks) {
                block.setAccessTime(accessTime);
            }
            this.loadingBlocks = false;

            // repaint
            if (this.renderManager!=null) {
                this.renderManager.requestRepaint();
            }
        }
        catch (Exception ex) {
            this.loadingBlocks = false;
            if (this.imageTexture!=null) {
                Message.printError(MODULE, ex, "Error while loading image blocks");
            }
            // On failure the whole refresh list is returned, and the error is logged only while
            // the layer still has a texture.
            imageBlocks = refreshArray;
        }
        return imageBlocks;
    }

    /**
     * Resets the rendering context.
     *
     * @param gl Current OpenGL context
     */
    public final void resetGL(GLGraphics gl) {
        if (this.imageTexture!=null) {
            this.imageTexture.resetGL(gl);
        }
        if (this.renderer!=null) {
            this.renderer.resetGL(gl);
        }
    }

    /**
     * Prepare to display the data.
     *
     * The image level and the blocks to render are found, and missing block textures are loaded.
     *
     * @param frameDef The frame definition.
     * @param gl Current OpenGL context
     * @param renderManager The render manager.
     * @param view The view definition.
     * @param cameraTransform The camera transform.
     * @return The render request.
     */
    public final RenderRequest prepareToRender(FrameDefinition frameDef, GLGraphics gl, ViewRenderManager renderManager, ViewDefinition view, Transform3D cameraTransform) {
        ImageLoader overlayImage;
        ArrayList<ImageBlock> refreshArray;
        PhotoRenderRequest renderRequest;
        TiledImage firstTiledImage;
        double textureMP;
        ArrayList<ImageBlock> imageBlocks;
        double viewPixelMP;
        int photoLevelIndex;
        SPart photoArea;
        int levelIndex;
        ViewProjection mapProjection;

        this.renderManager = renderManager;

        // create the render request
        renderRequest = new PhotoRenderRequest();
        renderRequest.view = view;
        renderRequest.objectPool = this.objectPool;
        renderRequest.imageTexture = this.imageTexture;
        refreshArray = new ArrayList<>();
        renderRequest.renderBlocks = new ArrayList<>();

        // initialize photo projection (if undefined)
        if (this.backdrop && (view.getCRS() != null)) {
            this.photoProjection.setPositionCRS(view.getCRS());
            this.photoProjection.setPosition(view.getProjection().getOrigin());
            this.objectPool.setCRS(view.getCRS());
            this.objectPool.setOrigin(view.getProjection().getOrigin());
        }

        // A closed layer returns a request with empty object and render block lists.
        if (isClosed() ) {
            // layer is closed
            renderRequest.objectBlocks = new ArrayList<>();
            return renderRequest;
        }

        // ****************************************************************************
        // find image level and render blocks
        if (this.imageTexture != null) {

            // *** *** *** preview
            if (this.previewEnabled && (this.previewLevel <0)) {
                // find image level for preview
                firstTiledImage = this.tiledImageSet.getTiledImage(0);
                Message.print(MODULE, "Opened image file '"+this.photoFilename+"'");
                Message.print(MODULE, "Photo '"+this.photoName+"' image size is "+firstTiledImage.getWidth()+"x"+firstTiledImage.getHeight());
                // The target is 0.512 megapixels, or the view size if that is smaller. For
                // example, a 640x480 view gives 0.3072.
                textureMP = 0.512;
                viewPixelMP = ((double)view.getViewWidth()) * view.getViewHeight() / 1000000.0;
                if (viewPixelMP<0.512) {
                    // if view size is smaller than texture size, then ensure that at least a block is rendered
                    textureMP = viewPixelMP;
                }
                // find preview level
                this.previewLevel = findPreviewLevel(firstTiledImage.getWidth(), firstTiledImage.getHeight(), this.tiledImageSet.getTiledImageCount(), textureMP, this.photoName);
                Message.print(MODULE, "Photo '"+this.photoName+"' preview level is "+this.previewLevel+", targetMP is "+Numbers.doubleToString(textureMP,2)+", viewMP is "+Numbers.doubleToString(viewPixelMP,2));

                // increase level for better preview
                if (this.previewExtraQuality != 0) {
                    // -99 selects the highest level index.
                    if (this.previewExtraQuality == -99) {
                        this.previewLevel = this.tiledImageSet.getTiledImageCount() - 1;
                    }
                    else {
                        // A positive value moves toward more detailed levels, clamped at 0. For
                        // example, preview 3 with extra 2 gives level 1.
                        this.previewLevel = Math.max(0, this.previewLevel - this.previewExtraQuality);
                    }
                    Message.print(MODULE, "Photo '"+this.photoName+"' preview level was updated to "+this.previewLevel);
                }
            }

            // load preview level (if not yet started)
            if (this.previewEnabled) {
                // previewStarted makes the preview level load once. A failure is only logged, and
                // the low-resolution promise then stays unresolved.
                if (!this.previewStarted) {
                    this.previewStarted = true;
                    Message.print(MODULE, "Loading image preview level "+this.previewLevel+" of photo '"+this.photoName+"'");
                    try {
                        loadLevelBlocks(gl, this, this.imageTexture, this.previewLevel, this.lowResPromise, this.renderManager, this.photoName);
                    }
                    catch (Exception ex) {
                        Message.printError(MODULE, ex, "Error while loading preview image level");
                    }
                }
            }
            else {
                // Without a preview there is no low-resolution stage, so the promise is resolved
                // on the first frame.
                if (!this.previewStarted) {
                    this.previewStarted = true;
                    this.lowResPromise.resolve(this);
                }
            }

            // *** *** *** display
            if (isVisible()) {
                levelIndex = this.previewLevel;
                if (!this.previewLocked) {
                    // find image level for display (not coarser than the preview level)
                    photoLevelIndex  = findImageLevel(this.photoProjection.getCamera(), this.imageTexture, view.getProjection(), this.photoName);
                    // previewLevel is still -1 when the preview is disabled, because it is only
                    // computed when previewEnabled is true.
                    if (this.previewLevel<0) {
                        levelIndex = photoLevelIndex;
                    }
                    else {
                        // Lower index means more detail, so taking the minimum never shows the
                        // photo coarser than the preview level. Preview blocks stay available as
                        // ready parents while finer blocks load.
                        levelIndex = Math.min(this.previewLevel, photoLevelIndex);
                    }
                }

                // find image blocks and render blocks
                mapProjection = view.getProjection();
                imageBlocks = findDisplayBlocks(this.imageTexture, levelIndex, mapProjection, this.photoProjection, this.photoName);
                if (imageBlocks.size()>0) {
                    collectRenderBlocks(imageBlocks, refreshArray, renderRequest.renderBlocks, this.photoName,  this.imageTexture);
                    // Rendered blocks are stamped with the frame time so their use is recorded.
                    for (ImageBlock block : renderRequest.renderBlocks) {
                        block.setAccessTime(renderManager.getFrameTime());
                    }
                }
            }
        }

        // ****************************************************************************
        // load textures
        if (refreshArray.size() > 0) {
            createBlockTextures(gl, refreshArray, renderManager.getFrameTime());
        }

        // ****************************************************************************
        // load triangle image texture
        overlayImage = this.overlayImage;
        // The overlay texture is created once, with GL available here. Clearing the overlay only
        // drops references, and its texture is deleted in the next call of this method.
        if ((overlayImage != null)) {
            if (this.overlayTexture == null) {
                // create texture
                int imageWidth = this.overlayImage.getBounds().width;
                int imageHeight= this.overlayImage.getBounds().height;
                Message.print(MODULE, "Creating triangle texture of size "+imageWidth+"x"+imageHeight);

                this.overlayTexture = gl.createTexture("TriangleOverlay:"+this.photoName, imageWidth, imageHeight, 4);
                gl.bindTexture(GLGraphics.TEXTURE_2D, this.overlayTexture);

                // creer texture dans memoire de la carte (texture 2D)
                gl.texImage2D(GLGraphics.TEXTURE_2D,        // target
                        0,                // level
                        GLGraphics.RGBA,              // internal format
                        imageWidth,
                        imageHeight,
                        0,                // border width
                        GLGraphics.RGBA,              // pixel format
                        GLGraphics.UNSIGNED_BYTE,              // pixel type
                        overlayImage);
                Message.print(MODULE, "Created triangle texture of size "+imageWidth+"x"+imageHeight);
            }
        }
        else if (this.overlayTexture != null) {
            // delete texture
            gl.deleteTexture(this.overlayTexture);
            this.overlayTexture = null;
        }

        // ****************************************************************************
        // prepare the renderer
        this.renderer.prepareToRender(gl, renderManager, renderRequest);

        // ****************************************************************************
        // update photo footprint area
        if (this.photoProjection != null) {
            // The footprint is computed at the view's default Z and transformed in place from the
            // photo position CRS to the view CRS. A null footprint is still passed to the render
            // manager.
            photoArea = this.photoProjection.getFootprintArea(view.getDefaultZ());
            if (photoArea!=null) {
                photoArea.transform(new CRSTransform(this.photoProjection.getPositionCRS(), view.getCRS()), false);
            }
            renderManager.setPhotoFootprint(photoArea);
        }

        // ****************************************************************************
        // return request
        renderRequest.loadingData = this.loadingBlocks;
        return renderRequest;
    }

    /**
     * Renders the photo as background of the 3D view.
     *
     * @param gl Current OpenGL context
     * @param renderManager The view render manager.
     * @param renderRequest The render request.
     */
    public final void renderBackground3D(GLGraphics gl, ViewRenderManager renderManager, RenderRequest renderRequest) {
        PhotoRenderRequest request;

        // the object is invisible ?
        if (isClosed()) {
            return;
        }
        if (!isVisible()) {
            return;
        }

        if (this.tiledImageSet==null) {
            return;
        }
        if (this.imageTexture == null) {
            return;
        }
        // The request must be the one built by prepareToRender of this layer.
        request = (PhotoRenderRequest) renderRequest;

        // has no image block to display
        if (request.renderBlocks.size()==0) {
            return;
        }

        // render the object pool
        this.renderer.render(gl, renderManager, renderRequest, this.overlayTexture, this.overlayPhotoPoints, this.overlayImagePoints, this.triangleTransparency, this.brightness);
    }

    /**
     * Renders the object in the 3D view.
     *
     * @param gl Current OpenGL context
     * @param renderManager The view render manager.
     * @param rendererContext The render request.
     */
    public final void render3D(GLGraphics gl, ViewRenderManager renderManager, RenderRequest rendererContext) {
        // nothing to do (all rendering is done in 'renderBackground3D')
    }

    /**
     * Returns true if this photo layer has a triangle overlay, false otherwise.
     *
     * Note that the return value only depends on the layer (not on its current visibility status).
     *
     * @return The photo layer triangle overlay flag.
     */
    public final boolean hasTriangleOverlay() {
        return (this.overlayImage==null)? false:true;
    }

    /**
     * Clears the triangle overlay (if any).
     */
    public final void clearTriangleOverlay() {
        this.setTriangleOverlay(null, null, null);
    }

    /**
     * Sets up a triangle overlay.
     *
     * The overlay image must already be fully loaded (call method "load" if not done already).
     *
     * To delete the triangle overlay, call this method with an image equal to null (the other
     * arguments are then ignored).
     *
     * @param image The image (overlay image coordinate will refer to this image bounds).
     * @param photoPoints The image points.
     * @param overlayPoints The overlay points.
     */
    public final void setTriangleOverlay(ImageLoader image, ArrayList<Point2D.Double> photoPoints, ArrayList<Point2D.Double> overlayPoints) {
        Rectangle overlayImageBounds;

        // Only references are dropped here. The GL texture is deleted in the next prepareToRender.
        if (image==null) {
            // clear triangle overlay
            Message.print(MODULE, "Clearing triangle overlay for photo '"+this.photoName+"'");
            this.overlayImage = null;
            this.overlayPhotoPoints = null;
            this.overlayImagePoints = null;
            return;
        }

        if (!image.isLoaded()) {
            throw new RuntimeException(MODULE+" : The overlay image has not been fully loaded");
        }
        overlayImageBounds = image.getBounds();
        if ((overlayImageBounds.width<=0) || (overlayImageBounds.height<=0)) {
            throw new RuntimeException(MODULE+" : The overlay image has invalid bounds: "+overlayImageBounds);
        }

        // A triangle overlay needs exactly three points on each side.
        if (photoPoints.size()!=3) {
            throw new RuntimeException(MODULE+" : Invalid number of photo points: "+photoPoints.size());
        }
        if (overlayPoints.size()!=3) {
            throw new RuntimeException(MODULE+" : Invalid number of overlay points: "+overlayPoints.size());
        }

        // store overlay image and points
        this.overlayImage = image;
        this.overlayPhotoPoints = photoPoints;
        this.overlayImagePoints = overlayPoints;
    }

    /**
     * Gets the triangle transparency. The default value is zero.
     *
     * @return The triangle transparency.
     */
    public final double getTriangleTransparency() {
        return this.triangleTransparency;
    }

    /**
     * Sets the triangle transparency (in interval [0,1]).
     *
     * @param transparency The triangle transparency (in interval [0,1]).
     */
    public final void setTriangleTransparency(double transparency) {
        this.triangleTransparency = transparency;
    }

    public final String getPhotoFilename() {
        return this.photoFilename;
    }

    /**
     * Reads the triangle overlay (with the photo image transform).
     *
     * The automatic reading works only if the image is a '_panorama.omi' file, if a matching overlay
     * '_planar.jpg' exists; and if the '_panorama_points.ovf' and '_planar_points.ovf' files exists.
     *
     * @throws Exception If a file could not be read.
     */
    public final void readTriangleOverlay() throws Exception {
        int planarWidth;
        int planarHeight;
        int imageWidth;
        int imageHeight;
        Model model;
        ArrayList<Point2D.Double> overlayImagePoints;
        ArrayList<Point2D.Double> overlayPhotoPoints;
        String filename;
        byte[] data;
        ImageLoaderJPG overlayImageLoader;
        Coordinate overlayImage0;
        Coordinate overlayImage1;
        Coordinate overlayImage2;
        Coordinate overlayPhoto0;
        Coordinate overlayPhoto1;
        Coordinate overlayPhoto2;

        Message.print(MODULE, "Checking for planar overlay '"+this.resourceName+"'");
        filename = this.resourceName;

        // check photo is a panoramic
        if (!filename.endsWith("_panorama.omi")) {
            Message.print(MODULE, "Photo is not a panorama");
            return;
        }
        String resourceName = filename;
        imageWidth = 0;
        imageHeight = 0;
        if (true) {
            // Requires an opened tiled image set, since level 0 gives the pixel size used for
            // normalizing.
            TiledImage firstTiledImage = this.tiledImageSet.getTiledImage(0);
            imageWidth = firstTiledImage.getWidth();
            imageHeight = firstTiledImage.getHeight();
            Message.print(MODULE, "Panorama image size is (" + imageWidth + "," + imageHeight + ")");
        }

        // load first overlay '*_planar.jpg'
        if (true) {
            filename = Strings.replace(resourceName, "_panorama.omi" ,"_planar.jpg");
            if (!FileSystem.exists(filename)) {
                Message.print(MODULE, "No adjacent planar");
                return;
            }
            data = FileSystem.readFile(filename);
            overlayImageLoader = new ImageLoaderJPG(data, 0, data.length, new Rectangle(0,0,0,0), null);
            // Waits for loading because setTriangleOverlay rejects an image that is not fully
            // loaded.
            overlayImageLoader.load().waitFor();
            planarWidth = overlayImageLoader.getBounds().width;
            planarHeight= overlayImageLoader.getBounds().height;
            Message.print(MODULE, "Planar image size is (" + planarWidth + "," + planarHeight + ")");
        }

        // find photo transform points for first overlay '*_panorama_points.ovf'
        if (true) {
            filename = Strings.replace(resourceName, "_panorama.omi", "_panorama_points.ovf");
            if (!FileSystem.exists(filename)) {
                Message.print(MODULE, "No adjacent panorama points");
                return;
            }
            // Uses the first coordinate of objects 0, 1 and 2 of the first model, so the file must
            // hold at least three objects.
            model = MemoryDataSet.loadFile(filename).getModels()[0];
            overlayImage0 = model.getObject(0).getSpatialObject().listCoordinates()[0];
            overlayImage1 = model.getObject(1).getSpatialObject().listCoordinates()[0];
            overlayImage2 = model.getObject(2).getSpatialObject().listCoordinates()[0];
            overlayPhotoPoints = new ArrayList<>();
            // Pixel coordinates are normalized to [0,1] with Y flipped. For example, pixel
            // (2000,500) in an 8000x4000 image becomes (0.25, 0.875).
            overlayPhotoPoints.add(new Point2D.Double(overlayImage0.getX()/imageWidth,1-overlayImage0.getY()/imageHeight));
            overlayPhotoPoints.add(new Point2D.Double(overlayImage1.getX()/imageWidth,1-overlayImage1.getY()/imageHeight));
            overlayPhotoPoints.add(new Point2D.Double(overlayImage2.getX()/imageWidth,1-overlayImage2.getY()/imageHeight));

            Message.print(MODULE, "Panorama pixel 0 is: "+(int)overlayImage0.getX() + "," + (int)overlayImage0.getY());
            Message.print(MODULE, "Panorama pixel 1 is: "+(int)overlayImage1.getX() + "," + (int)overlayImage1.getY());
            Message.print(MODULE, "Panorama pixel 2 is: "+(int)overlayImage2.getX() + "," + (int)overlayImage2.getY());
        }

        // find overlay transform points for first overlay '*_planar_points.ovf'
        if (true) {
            filename = Strings.replace(resourceName, "_panorama.omi", "_planar_points.ovf");
            if (!FileSystem.exists(filename)) {
                Message.print(MODULE, "No adjacent planar points");
                return;
            }
            model = MemoryDataSet.loadFile(filename).getModels()[0];
            overlayPhoto0 = model.getObject(0).getSpatialObject().listCoordinates()[0];
            overlayPhoto1 = model.getObject(1).getSpatialObject().listCoordinates()[0];
            overlayPhoto2 = model.getObject(2).getSpatialObject().listCoordinates()[0];

            Message.print(MODULE, "Planar pixel 0 is: "+(int)overlayPhoto0.getX() + "," + (int)overlayPhoto0.getY());
            Message.print(MODULE, "Planar pixel 1 is: "+(int)overlayPhoto1.getX() + "," + (int)overlayPhoto1.getY());
            Message.print(MODULE, "Planar pixel 2 is: "+(int)overlayPhoto2.getX() + "," + (int)overlayPhoto2.getY());

            overlayImagePoints = new ArrayList<>();
            // Planar points are normalized the same way against the planar image size.
            overlayImagePoints.add(new Point2D.Double(overlayPhoto0.getX()/planarWidth,1-overlayPhoto0.getY()/planarHeight));
            overlayImagePoints.add(new Point2D.Double(overlayPhoto1.getX()/planarWidth,1-overlayPhoto1.getY()/planarHeight));
            overlayImagePoints.add(new Point2D.Double(overlayPhoto2.getX()/planarWidth,1-overlayPhoto2.getY()/planarHeight));
        }

        // set overlay
        Message.print(MODULE, "Found planar overlay");
        this.setTriangleOverlay(overlayImageLoader, overlayPhotoPoints, overlayImagePoints);
    }

}
