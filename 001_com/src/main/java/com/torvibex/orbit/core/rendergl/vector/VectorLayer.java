package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.DefaultDataSet;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.dataset.StandardGroup;
import com.torvibex.orbit.core.dataset.TileCachedDataSet;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.render.style.BasicStyle;
import com.torvibex.orbit.core.render.style.FillStyle;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialPointRenderer;
import com.torvibex.orbit.core.rendergl.object.SpatialTriangleRenderer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * 3D-renderable vector layer with WebGL or canvas rendering.
 */
public final class VectorLayer extends ViewLayer {

    /**
     * loadState is LOAD_COMPLETE for models without block data. Otherwise it is the value returned
     * by getFrameLoadList.
     */
    public static final int LOAD_UNDEFINED = 0;//0
    public static final int LOAD_COMPLETE = 1;//1
    public static final int LOAD_ACTIVE = 2;//2
    public static final int LOAD_PAUSED = 3;//3

    /* display configuration key for canvas rendering: -> Boolean */
    public static final String CONFIG_CANVAS_RENDERING = "configCanvasRendering";

    private VectorDataModel dataModel;
    private SpatialIndex spatialIndex;
    private ModifierSet modifierSet;
    private ModifierSet layoutModifierSet;
    private TreeMap<String, Object> configuration;
    private boolean useWebGL;
    private boolean useDepthRendering; //false if rendering to framebuffer, true if rendering to depth-buffer
    private APromise<ViewLayer> viewPromise;
    private ArrayList<String> symbolLibraryNames;
    private boolean hasTextLabels;

    private SpatialTriangleRenderer fillRenderer;
    private SpatialTriangleRenderer lineRenderer;
    private SpatialPointRenderer pointRenderer;

    private GLTexture symbolTexture;
    private BufferedImage symbolImage;
    /**
     * This is compared with the current outline color to detect a stale symbolImage. It is 0 after
     * close.
     */
    private int outlineRgb; //outline color used for symbolImage
    private int fillRgb; //fill color used for symbolImage
    /**
     * This is true only while renderVectorData reads a missing block.
     */
    private boolean blockLoading;
    private int loadState;
    private double clipDistance;
    private ViewRenderManager renderManager;
    private DisplayHotspotHandler hotspotHandler;
    private List<DisplayHotspot> hotspots;
    private ViewProjection hotspotProjection;
    private DataSetTransformCache transformCache;

    /**
     * Create a vector layer.
     * @param dataModel data model
     * @param modifierSet modifier set
     * @param configuration configuration, can be null
     */
    public VectorLayer(VectorDataModel dataModel, ModifierSet modifierSet, TreeMap<String, Object> configuration) throws Exception {
        super();
        // A null configuration becomes an empty map, so getConfiguration never returns null and
        // isVisibleAtScale can read from it without a check.
        if(configuration == null) {
            configuration = new TreeMap<String, Object>();
        }
        this.dataModel = dataModel;
        this.transformCache = new DataSetTransformCache(null, 60.0);
        // A null modifierSet becomes an empty set, so the find and add calls on it need no null
        // check.
        this.modifierSet = ((modifierSet != null) ? modifierSet : new ModifierSet());
        this.layoutModifierSet = new ModifierSet();
        this.configuration = configuration;

        //use WebGL unless it's explicitly disabled by a configuration option
        this.useWebGL = true;
        if(configuration != null) {
            // A value under this key that is not a Boolean throws ClassCastException out of the
            // constructor.
            Boolean b = (Boolean)configuration.get(CONFIG_CANVAS_RENDERING);
            Message.print("VectorLayer","Canvas-rendering configuration is '"+b+"'");
            if((b != null) && (b.booleanValue() == true)) {
                this.useWebGL = false;
            }
        }

        //if the vectorCanvas setting is set to true, force canvas rendering
        String setting = Settings.get("vectorCanvas", "false");
        Message.print("VectorLayer","Canvas-rendering setting is '"+setting+"'");
        // The global setting and the configuration can each only turn WebGL off, never back on.
        if(Strings.equalsIgnoreCase(setting, "true")) {
            this.useWebGL = false;
        }

        /* by default, use framebuffer rendering */
        this.useDepthRendering = false;

        //the vectorDepthRendering setting is logged, but depth rendering stays disabled
        setting = Settings.get("vectorDepthRendering", "false");
        Message.print("VectorLayer","Depth-rendering setting is '"+setting+"'");
        if(Strings.equalsIgnoreCase(setting, "true")) {
            this.useDepthRendering = false;
        }

        this.spatialIndex = null;
        this.symbolLibraryNames = PointRenderer.getActiveSymbolLibraryNames(this.dataModel.getDataSet().getLegend());
        this.renderManager = null;
        this.fillRenderer = null;
        // With canvas rendering the three renderers stay null. renderVectorBlocks only reaches
        // them through GPU arrays, and prepareBlockTriangles builds those only when useWebGL is
        // true.
        if(useWebGL) {
            this.fillRenderer = new SpatialTriangleRenderer(false, new ArrayList<>(), new ModifierSet());
        }
        this.lineRenderer = null;
        if(useWebGL) {
            this.lineRenderer = new SpatialTriangleRenderer(false, new ArrayList<>(), new ModifierSet());
        }
        this.pointRenderer = null;
        if(useWebGL) {
            this.pointRenderer = new SpatialPointRenderer(null, false);
        }

        this.symbolTexture = null;
        this.blockLoading = false;
        this.loadState = LOAD_UNDEFINED;
        this.clipDistance = 0.0;

        //the layer itself can be resolved immediately
        this.viewPromise = new APromise<ViewLayer>();
        // The promise is resolved at once, so the isResolved checks in renderVectorData and
        // prepareToRender pass for every instance.
        this.viewPromise.resolve(this);

        Message.print("VectorLayer","Created vector layer for model "+dataModel.getModelId()+" of dataset '"+dataModel.getDataSetName()+"'");
        if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
            Message.print("VectorLayer","Z-model: 3D (bounds: "+this.getDataBounds().getBounds()+")");
        }
        else {
            Message.print("VectorLayer","Z-model: 2D");
        }

        Message.print("VectorLayer","WebGL rendering? "+this.useWebGL);

        //check if the text layout setup of the legend contains a 'Text.Visibility' modifier
        //with the default value 1, and a 'Text.Text' modifier with an attribute query
        //that selects exactly one attribute.

        LayoutSetup textLayoutSetup;
        Modifier fillModifier;
        Modifier textModifier;

        // The assignments inside the condition run left to right and only while every earlier
        // check passed. A Text.Visibility default that does not parse counts as 0, and then there
        // are no labels.
        this.hasTextLabels = (((textLayoutSetup = findTextLayoutSetup()) != null) && ((fillModifier = textLayoutSetup.getModifierSet().find("Text.Visibility", null)) != null) && (Numbers.getInteger(fillModifier.getRawDefaultValue(), 0) == 1) && ((textModifier = textLayoutSetup.getModifierSet().find("Text.Text", null)) != null) && (textModifier.getAttributeQuery() != null) && (textModifier.getAttributeQuery().getSelectionCount() == 1));
        Message.print("VectorLayer","Text labels? "+this.hasTextLabels);

        //with text labels and WebGL rendering, the canvas rendering of the model itself is hidden
        if((this.hasTextLabels == true) && (this.useWebGL == true)) {
            // This entry goes into the layer's own modifierSet, which is the one handed to the
            // canvas ModelLayer in renderVectorData.
            this.modifierSet.add(Modifier.create(BasicStyle._VISIBILITY, 0));
        }

        //height-based rendering is activated if the model contains polygons and
        //the fill color modifier has an attribute query for the single attribute '{CenterZ}'
        //with exactly 1 value range.

        if(this.useWebGL == true) {
            Color color0;
            Color color1;
            Boolean b;
            color0 = null;
            color1 = null;
            b = false;

            if(this.dataModel.getModelDefinition().getSpatialObjectType() == 6) {
                if((fillModifier = this.findModifier("Fill.Color")) == null) {
                    b = false;
                }
                else if(fillModifier.getAttributeQuery() == null) {
                    b = false;
                }
                else if(fillModifier.getAttributeQuery().getSelectionCount() != 1) {
                    b = false;
                }
                else if(!Strings.equalsIgnoreCase(fillModifier.getAttributeQuery().getSelection(0).getName(), "{CenterZ}")) {
                    b = false;
                }
                else if(fillModifier.getValueRangeCount() != 1) {
                    b = false;
                }
                else {
                    // The min and max fill colors of the single value range become the colors for
                    // the lowest and highest Z. The Z range itself is set per frame in
                    // renderVectorBlocks.
                    ValueRange vRange = fillModifier.getValueRange(0);
                    color0 = (Color)vRange.getMinParameter(FillStyle._COLOR);
                    color1 = (Color)vRange.getMaxParameter(FillStyle._COLOR);
                    b = true;
                }
            }

            Message.print("VectorLayer","Height rendering? "+b);
            if(b.booleanValue() == true) {
                Message.print("VectorLayer","Color0: "+color0);
                Message.print("VectorLayer","Color1: "+color1);
                // Once this is set, fill triangles ignore the Fill.Color modifier, no line
                // triangles are built, the fill color is forced to white, and isRenderPass allows
                // only pass 0.
                this.fillRenderer.setHeightRendering(color0, color1);
            }
        }
    }//VectorLayer()

    /**
     * Get the vector data model.
     */
    public final VectorDataModel getVectorDataModel() {
        return(this.dataModel);
    }//getVectorDataModel()

    /**
     * Get ModifierSet.
     */
    public final ModifierSet getModifierSet() {
        return(this.modifierSet);
    }//getModifierSet()

    /**
     * Get local LayoutModifierSet. Its Modifiers take precedence over the Modifiers of the legend setup.
     */
    public final ModifierSet getLayoutModifierSet() {
        return(this.layoutModifierSet);
    }//getLayoutModifierSet()

    /**
     * Get configuration.
     */
    public final TreeMap<String, Object> getConfiguration() {
        return(this.configuration);
    }//getConfiguration()

    @Override
    public final void close(GLGraphics g) {
        // Clearing symbolImage makes renderVectorBlocks rebuild the symbol bitmap and texture on
        // next use.
        this.symbolImage = null;
        this.outlineRgb = 0;
        this.fillRgb = 0;
    }//close()

    @Override
    public final String getResourceName() {
        return(this.dataModel.getDataSet().getResourceName());
    }//getResourceName()

    @Override
    public final DataContentType getDataContentType() {
        return(DataContentTypes.VECTOR_LINE);
    }//getDataContentType()

    @Override
    public final CRSSpatialBounds getDataBounds() {
        return(this.dataModel.getDataSet().getDataBounds());
    }//getDataBounds()

    @Override
    public final ArrayList<DataBlock> getDataBlocks() {
        // This returns a new empty list on every call. The blocks of this layer are held by the
        // data model.
        ArrayList<DataBlock> blockList = new ArrayList<DataBlock>();
        return(blockList);
    }//getDataBlocks()

    @Override
    public final void doGarbageCollect(ViewRenderManager viewRenderManager) {
        if(this.dataModel.hasBlockData() == true) {
            double frameTime = viewRenderManager.getFrameTime();
            // Blocks whose last access is more than 300 frame-time units before the current frame
            // are purged. For example, frame time 1000 purges blocks last accessed before 700.
            // Access times are refreshed whenever a block is rendered or loaded, so visible blocks
            // survive.
            int n = this.dataModel.purgeBlockData(frameTime - 300.0);
            if(n > 0) {
                Message.print("VectorLayer","Purged "+n+" blocks of '"+this.dataModel.getDataSetName()+":"+this.dataModel.getModelId()+"'");
            }
        }
    }//doGarbageCollect()

    public final ModifierSet getLegendParameters() {
        return(null);
    }//getLegendParameters()

    public final void setLegendParameters(ModifierSet modifierSet) {
    }//setLegendParameters()

    /**
     * Find a Modifier in ModifierSet and legend setup.
     */
    private Modifier findModifier(String keyName) {
        Modifier mod;
        // The lookup order is the layer modifierSet, then the layout set, then the legend. The
        // first match wins, so a key in the layer set hides the same key everywhere else.
        if((this.modifierSet != null) && ((mod=this.modifierSet.find(keyName,null)) != null)) {
            return(mod);
        }
        if((this.layoutModifierSet != null) && ((mod=this.layoutModifierSet.find(keyName,null)) != null)) {
            return(mod);
        }
        LegendSetup legend;
        if(((legend=this.dataModel.getLegend()) != null) && ((mod=legend.getModifierSet().find(keyName,null)) != null)) {
            // A legend modifier gets the renderer's parameter description attached each time it is
            // returned, which changes the legend's own Modifier object.
            mod.setParameterDescription(legend.getRenderer().getParameterManager());
            return(mod);
        }
        return(null);
    }//findModifier()

    /**
     * Find the TextRenderer LayoutSetup of the layer that is linked to the model.
     */
    private LayoutSetup findTextLayoutSetup() {
        LegendSetup legend;
        if((legend = this.dataModel.getLegend()) == null) {
            return(null);
        }
        // The first layout setup with a TextRenderer wins. Later ones are ignored.
        for(int i=0; i<legend.getLayoutSetupCount(); i++) {
            LayoutSetup setup = legend.getLayoutSetup(i);
            if(setup.getRenderer() instanceof TextRenderer) {
                return(setup);
            }
        }
        return(null);
    }//findTextLayoutSetup()

    /**
     * Prepare the GPU triangles and points of a block, depending on the type of vector model.
     */
    private void prepareBlockTriangles(VectorBlock vBlock) {
        //render as canvas shapes instead
        if(this.useWebGL == false) {
            return;
        }

        //create triangles for polygon filling
        //the Fill.Color modifier is taken into account if it has an attribute query
        boolean isHeightRendering = ((this.fillRenderer != null) && (this.fillRenderer.hasHeightRendering() == true));
        if(vBlock.data.getDefinition().getSpatialObjectType() == 6) {
            // Triangle and point arrays are built once per block and cached on it, with null
            // meaning not built yet. Modifiers changed afterwards take no effect on blocks already
            // built.
            if(vBlock.glFillTriangles == null) {
                Modifier fillModifier;
                // A Fill.Color modifier with no attribute query is passed as null, so the
                // triangles carry no per-object color. The constant default color is applied at
                // render time in renderVectorBlocks.
                if(((fillModifier = this.findModifier("Fill.Color")) != null) && (fillModifier.getAttributeQuery() == null)) {
                    fillModifier = null;
                }
                if(isHeightRendering == true) {
                    fillModifier = null;
                }
                vBlock.glFillTriangles = VectorRendering.createFillTriangles(vBlock.data, this.dataModel.getDataSet().getObjectCRS(), this.dataModel.getDataSet().getDataOrigin(), isHeightRendering, fillModifier);
            }
        }

        //create triangles for lines
        //the Outline.Color modifier is taken into account if it has an attribute query
        if((vBlock.data.getDefinition().getSpatialObjectType() == 5) || (vBlock.data.getDefinition().getSpatialObjectType() == 6)) {
            if(vBlock.glLineTriangles == null) {
                //line triangles are not drawn when rendering heightmaps
                if(isHeightRendering == false) {
                    Modifier modifier;
                    // As with fill, a constant Outline.Color is applied at render time, not baked
                    // into the triangles.
                    if(((modifier = this.findModifier("Outline.Color")) != null) && (modifier.getAttributeQuery() == null)) {
                        modifier = null;
                    }
                    vBlock.glLineTriangles = VectorRendering.createLineTriangles(vBlock.data, this.dataModel.getDataSet().getObjectCRS(), this.dataModel.getDataSet().getDataOrigin(), 1.0, modifier);
                }
            }
        }

        //create point array, using the symbol name modifier
        if(vBlock.data.getDefinition().getSpatialObjectType() == 1) {
            if(vBlock.glPoints == null) {
                //point array can only be created if symbol library is available
                SymbolLibrary symbolLibrary;
                // Without a symbol library, glPoints stays null and the build is tried again on
                // the next call.
                if((symbolLibrary = this.dataModel.getDataSet().getSymbolLibrary()) == null) {
                    return;
                }
                Modifier pointModifier = this.findModifier("Symbol.Name");
                vBlock.glPoints = VectorRendering.createPointArray(vBlock.data, this.dataModel.getDataSet().getObjectCRS(), this.dataModel.getDataSet().getDataOrigin(), pointModifier, symbolLibrary);
            }
        }
    }//prepareBlockTriangles()

    /**
     * Check if the vector model is visible at the view scale, based on the configured scale values and the scale limits of the attached layer.
     */
    private boolean isVisibleAtScale(ViewDefinition view) {
        // Views that are not 2D-compatible are never hidden by scale.
        if(view.is2DCompatible() == true) {

            //use the scale limit of the layer configuration, or else the one of the data set configuration

            Double scaleLimit;
            // The layer configuration value takes precedence over the data set configuration.
            // Either value must be a Double, or the cast throws.
            if((scaleLimit = ((Double)this.configuration.get("configScaleLimit"))) == null) {
                scaleLimit = ((Double)this.dataModel.getDataSet().getConfiguration().get("configScaleLimit"));
            }
            // A missing limit, or one of 0 or less, means no limit.
            if((scaleLimit != null) && (scaleLimit.doubleValue() > 0.0)) {
                // For example, a view scale of 0.001 gives 1000, and with a limit of 1000 the
                // model is hidden, because the test is >=.
                double scale = 1.0/view.getScale();
                if(scale >= scaleLimit) {
                    Message.print("VectorLayer","Vector model '"+this.dataModel.getDataSetName()+":"+this.dataModel.getModelId()+"' not visible because of configured scale limit ("+scaleLimit+") for view scale "+scale);
                    return(false);
                }
            }

            //check legend scale limits

            LegendSetup legendSetup;
            if(((legendSetup = this.dataModel.getDataSet().getLegend().getForModel(this.dataModel.getModelId())) != null) && (legendSetup.getScaleLimits() != null)) {
                if(legendSetup.getScaleLimits().isVisible(view) == false) {
                    Message.print("VectorLayer","Vector model '"+this.dataModel.getDataSetName()+":"+this.dataModel.getModelId()+"' not visible because of legend scale limit for view scale "+(1.0/view.getScale()));
                    return(false);
                }
            }
        }
        return(true);
    }//isVisibleAtScale()

    /**
     * Internal method for rendering vector blocks with WebGL.
     */
    private void renderVectorBlocks(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request, ArrayList<VectorBlock> blockList, double defaultZ) {
        SymbolLibrary symbolLibrary = null;

        //texture for all symbols, if point array is rendered
        if(this.dataModel.getModelDefinition().getSpatialObjectType() == 1) {
            symbolLibrary = this.dataModel.getDataSet().getSymbolLibrary();
            if(symbolLibrary == null) {
                return;
            }

            // The symbols are rebuilt when there is no bitmap yet, which is the case on first use
            // and after close.
            boolean rebuildSymbols = (this.symbolImage == null);

            //2D symbols are rendered to a bitmap and then converted to a texture

            Modifier pointModifier;
    	    Color outlineColor = ((pointModifier = this.findModifier("Symbol.OutlineColor")) == null) ? Color.WHITE : Colors.parseColor(pointModifier.getRawDefaultValue(), Color.WHITE);
    	    Color fillColor = ((pointModifier = this.findModifier("Symbol.FillColor")) == null) ? Color.GREEN : Colors.parseColor(pointModifier.getRawDefaultValue(), Color.GREEN);

    	    //check if colors of symbols changed
    	    if((this.outlineRgb != outlineColor.getRGB()) || (this.fillRgb != fillColor.getRGB())) {
    	        if(rebuildSymbols == false) {
    	            Message.print("VectorLayer","Changed symbol library vector colors, recreating texture");
    	        }
    	        rebuildSymbols = true;
    	    }

    	    //recreate bitmap texture if colors changed
    	    if(rebuildSymbols == true) {
    	        // The values 32 and 1 are passed again to pointRenderer.renderObjectPool, and both
    	        // calls must keep the same values.
    	        this.symbolImage = VectorRendering.createSymbolImage(symbolLibrary, 32, 1, outlineColor, fillColor);
        	    this.outlineRgb = outlineColor.getRGB();
        	    this.fillRgb = fillColor.getRGB();
        	    // The old texture is deleted before its field is cleared, so the GPU texture is
        	    // not left allocated.
        	    if(this.symbolTexture != null) {
        	        g.deleteTexture(this.symbolTexture);
        	        this.symbolTexture = null;
        	    }
    	    }

    	    //create texture from bitmap
    	    if(this.symbolTexture == null) {
    	        String textureId = "symbol-library:"+symbolLibrary.getName();
    	        this.symbolTexture = Textures.loadTexture(textureId, g, this.symbolImage, false, false);
    	    }

            //bind texture for vector point array renderer
            Textures.bindTexture(g, 0, this.symbolTexture, false, false);
        }//if(symbol library)

        //z-mode 0 for models with Z component, 3 otherwise

        int zMode = 3;
        if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
            zMode = 0;
        }

        //set the height range of the fill renderer from the bounds of all blocks

        boolean useHeightRenderer = ((this.fillRenderer != null) && (this.fillRenderer.hasHeightRendering() == true));
        // The height range is the union of the bounds of the blocks drawn this frame. For example,
        // blocks with Z 10..40 and 25..80 give 10..80, so the colors shift as blocks enter or
        // leave the view.
        if(useHeightRenderer == true) {
            SpatialBounds allBounds = new SpatialBounds();
            for(VectorBlock block : blockList) {
                allBounds.add(block.data.getBounds());
            }
            this.fillRenderer.setHeightRange(allBounds.getMinZ(), allBounds.getMaxZ());
        }

        for(VectorBlock vectorBlock : blockList) {
            this.prepareBlockTriangles(vectorBlock);

            boolean visibleSymbol;
    	    Modifier pointModifier;
    	    boolean visibleOutline;
    	    Modifier lineModifier;
    	    boolean visibleFill;
    	    Modifier fillModifier;

    	    // A missing visibility modifier means visible. Otherwise only a default value of
    	    // exactly "1" counts as visible.
    	    visibleSymbol = ((pointModifier = this.findModifier("Symbol.Visibility")) == null) ? true : Strings.equals(pointModifier.getRawDefaultValue(), "1");
            visibleOutline = ((lineModifier = this.findModifier("Outline.Visibility")) == null) ? true : Strings.equals(lineModifier.getRawDefaultValue(), "1");
            visibleFill = ((fillModifier = this.findModifier("Fill.Visibility")) == null) ? true : Strings.equals(fillModifier.getRawDefaultValue(), "1");

            if(vectorBlock.glFillTriangles != null) {
                if(visibleFill == true) {
                    Color color = ((fillModifier = this.findModifier("Fill.Color")) == null) ? Color.GREEN : Colors.parseColor(fillModifier.getRawDefaultValue(), Color.GREEN);
                    double transparency = ((fillModifier = this.findModifier("Fill.Transparency")) == null) ? 1.0 : Numbers.getDouble(fillModifier.getRawDefaultValue(), 1.0);
                    // Transparency outside 0..1 falls back to 1.0. The alpha is (int)(t*255), so
                    // 1.0 gives 255, which is opaque, and 0.5 gives 127.
                    if((transparency < 0.0) || (transparency > 1.0)) {
                        transparency = 1.0;
                    }
                    color = Colors.fromRGBA(color.getRed(), color.getGreen(), color.getBlue(), (int)(transparency * 255.0));
                    // Height rendering draws the fill with zMode 0 and white, so the height colors
                    // set on the renderer are not tinted.
                    if(useHeightRenderer == true) {
                        zMode = 0;
                    }
                    if(useHeightRenderer == true) {
                        color = Color.WHITE;
                    }
                    this.fillRenderer.renderObjectPool(g, viewRenderManager, vectorBlock.glFillTriangles, zMode, 0.0, request.view, request.objectNearFar, null, color, 0.0, false, defaultZ);
                }
            }//end if(spatialTriangles)

            if(vectorBlock.glLineTriangles != null) {
                if(visibleOutline == false) {
                    //object outline must not be rendered
                }
                else {
                    Color color = ((lineModifier = this.findModifier("Outline.Color")) == null) ? Color.RED : Colors.parseColor(lineModifier.getRawDefaultValue(), Color.RED);
                    double transparency = ((lineModifier = this.findModifier("Outline.Transparency")) == null) ? 1.0 : Numbers.getDouble(lineModifier.getRawDefaultValue(), 1.0);
                    if((transparency < 0.0) || (transparency > 1.0)) {
                        transparency = 1.0;
                    }
                    color = Colors.fromRGBA(color.getRed(), color.getGreen(), color.getBlue(), (int)(transparency * 255.0));

                    //line width must be a value > 0; scaled widths are only scaled in millimeters

                    boolean mustScale = true;
                    double lineWidth = 1.0;
                    Modifier lineWidthModifier = ((lineModifier = this.findModifier("Outline.Width")) == null) ? null : lineModifier;
                    if(lineWidthModifier != null) {
                        lineWidth = Numbers.getDouble(lineWidthModifier.getRawDefaultValue(), 1.0);
                        // A width of 0 or less, or one that does not parse, falls back to 1.0.
                        if(lineWidth <= 0.0) {
                            lineWidth = 1.0;
                        }

                        if(Strings.equals(lineWidthModifier.getValueType(), "SCALED") == true) {
                            mustScale = Strings.equals(lineWidthModifier.getValueUnit(), "MM");
                        }
                        if(Strings.equals(lineWidthModifier.getValueType(), "UNSCALED") == true) {
                            mustScale = true;
                        }
                    }

                    this.lineRenderer.renderObjectPool(g, viewRenderManager, vectorBlock.glLineTriangles, zMode, 0.0, request.view, request.objectNearFar, null, color, lineWidth, mustScale, defaultZ);
                }
            }//end if(spatialLines)

            //render array of GPU points, with the current symbol texture bound
            if(vectorBlock.glPoints != null) {
                if(visibleSymbol == false) {
                    //symbol must not be rendered
                }
                else {
                    //symbol rendering parameters
                    pointModifier = this.findModifier("Symbol.Name");
                    // -1 is passed when Symbol.Name has an attribute query, because the per-object
                    // symbols are then carried by the point array. Otherwise the default symbol
                    // name is looked up in the library.
                    int symbolIndex = -1;
                    if((pointModifier != null) && (pointModifier.hasAttributeQuery() == false)) {
                        symbolIndex = symbolLibrary.getSymbolIndex(pointModifier.getRawDefaultValue());
                    }
                    int symbolSize = this.computeSymbolSize();
                    double transparency = ((pointModifier = this.findModifier("Symbol.Transparency")) == null) ? 1.0 : Numbers.getDouble(pointModifier.getRawDefaultValue(), 1.0);
                    if((transparency < 0.0) || (transparency > 1.0)) {
                        transparency = 1.0;
                    }
                    this.pointRenderer.renderObjectPool(g, viewRenderManager, vectorBlock.glPoints, zMode, 0.0, request.view, request.objectNearFar, null, symbolSize, 32, 1, symbolLibrary.getSymbolCount(), 0, transparency, symbolIndex, defaultZ);
                }
            }//end if(spatialPoints)

        }//end for(vectorBlocks)
    }//renderVectorBlocks()

    /**
     * Compute the symbol size, based on the point symbol modifiers.
     */
    private int computeSymbolSize() {
        // The default is 12. For example, a size of 2.4 rounds to 2 and is raised to 3, and a
        // value that does not parse reads as 0 and also becomes 3.
        int symbolSize = 12; //default size

        Modifier modifier;
        if(((modifier = this.findModifier("Symbol.Size")) != null) && Strings.equals(modifier.getValueType(), "UNSCALED") && Strings.equals(modifier.getValueUnit(), "POINT")) {
            symbolSize = (int)Math.round(Numbers.getDouble(modifier.getRawDefaultValue(), 0));
        }
        if(symbolSize <= 3) { //minimum size is 3
            symbolSize = 3;
        }
        return(symbolSize);
    }//computeSymbolSize()

    /**
     * Internal method for rendering this vector layer in 2D, 3D or mixed mode, to a graphics and/or canvas object.
     */
    private void renderVectorData(GLGraphics g, Graphics2D canvas, ViewRenderManager viewRenderManager, RenderRequest request) throws Exception {
        if(this.viewPromise.isResolved() == false) {
            Message.print("VectorLayer","Vector layer "+this.dataModel.getLabel()+" is not ready");
            return;
        }

        if(this.isVisible() == false) {
            return;
        }

        //if data bounds are invalid, rendering has no effect anyway
        if(this.getDataBounds().getBounds().isValid() == false) {
            return;
        }

        //reproject data set transform cache to view
        this.transformCache.setTargetCRS(request.view.getCRS());

        //cast request
        VectorRenderRequest vectorRequest = (VectorRenderRequest)request;

        //make a copy of the view definition, to set fetch parameters
        ViewDefinition view = request.view.copy();
        if(view.getDeviceTransform() == null) {
            view.setDeviceTransform(AffineTransform.getTranslateInstance(0.0, 0.0));
        }

        //check if the model should be visible, based on the scale limits
        if(this.isVisibleAtScale(view) == false) {
            Message.print("VectorLayer","Vector layer "+this.dataModel.getLabel()+" is not visible because of scale limits");
            return;
        }

        //compute fetch location
        if(canvas != null) {
            MDouble fetchRadiusM = new MDouble(0.0);
            Coord3dDouble fetchOriginWorld = null;
            ViewProjection projection = viewRenderManager.getViewDefinition().getProjection();
            OPoint3D pointO = projection.getOrigin();
            double zO = pointO.getZ();
            double zG = viewRenderManager.getViewDefinition().getDefaultZ();

            //fetch parameters depend on the render mode
            String renderMode = viewRenderManager.getRenderMode();
            if(renderMode == null) {
                renderMode = "3d";
            }
            boolean is2DMode = false;
            if(renderMode.equalsIgnoreCase("2d") == true) {
                is2DMode = true;
            }
            // With a single layer in the list, the 2D exact fetch is always used, whatever the
            // render mode.
            if(viewRenderManager.getLayerList().getLayerCount() == 1) {
                is2DMode = true;
            }

            if(is2DMode == true) {
                fetchRadiusM.set(0.0); //exact fitting only
                fetchOriginWorld = pointO.getCoordinate();
            }
            else {
                boolean ps3dMode = false;
                if(renderMode.equalsIgnoreCase("photo_spherical") == true) {
                    ps3dMode = true;
                }
                if(ps3dMode == true) {
                    // photo_spherical fetches a 25 radius around the camera origin itself, with no
                    // ground-ray test.
                    fetchRadiusM.set(25.0);
                    fetchOriginWorld = pointO.getCoordinate();
                }
                else {
                    boolean classic3dMode = false;
                    if(renderMode.equalsIgnoreCase("3d") == true) {
                        classic3dMode = true;
                    }
                    if(renderMode.equalsIgnoreCase("photo_uav") == true) {
                        classic3dMode = true;
                    }
                    if(renderMode.equalsIgnoreCase("photo_oblique") == true) {
                        classic3dMode = true;
                    }
                    if(classic3dMode == true) {
                        double tilt = projection.getTilt();
                        // This compares the camera height with the ground height and the tilt
                        // sign. A camera above the ground that tilts at 0 or up, or below it that
                        // tilts at 0 or down, cannot see the ground plane.
                        if(((zO >= zG) && (tilt >= 0.0)) || ((zO < zG) && (tilt <= 0.0))) {
                            //the view doesn't look towards the ground plane
                            fetchOriginWorld = null;
                        }
                        else {
                            //intersect the ray through the middle of the frame with the ground plane
                            //and use the intersection point as fetch origin

                            fetchOriginWorld = null;
                            OLine3D rayLine = OLine3D.create();
                            projection.pixelToWorld(0.5*(double)projection.getRaster().getWidth(), 0.5*(double)projection.getRaster().getHeight(), rayLine);

                            if(rayLine.getPoint0().getZ() == rayLine.getPoint1().getZ()) {
                                //ray is parallel to the ground plane, no solution
                                fetchOriginWorld = null;
                            }
                            else {
                                // mP is the ray parameter at height zG. A value of 0 or less puts
                                // the ground point at or behind the ray start.
                                double mP = rayLine.getPointAtZ(zG);
                                if(mP <= 0.0) {
                                    fetchOriginWorld = null; //direction of ray points away from plane
                                }
                                else {
                                    OPoint3D mPoint = rayLine.getPoint(mP);
                                    fetchRadiusM.set(25.0);
                                    if(renderMode.equalsIgnoreCase("3d") == true) {
                                        // Only "3d" mode uses a 100 radius. photo_uav and
                                        // photo_oblique keep 25.
                                        fetchRadiusM.set(100.0);
                                    }
                                    double distance = mPoint.getDistance(pointO);
                                    double pixelSize = projection.getRaster().getPixelSizeAtDistance(distance);
                                    // pixelError is the fetch radius measured in screen pixels at
                                    // the ground point. For example, radius 100 with a pixel size
                                    // of 10 gives 10, which is below 20, so there is no fetch
                                    // origin. With a pixel size of 2 it gives 50, and the ground
                                    // point is used.
                                    double pixelError = fetchRadiusM.get() / pixelSize;
                                    if(pixelError < 20.0) {
                                        fetchOriginWorld = null;
                                    }
                                    else {
                                        fetchOriginWorld = mPoint.getCoordinate();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Message.print("VectorLayer","Unsupported render mode '"+renderMode+"' when rendering vector data");
                        fetchRadiusM.set(0.0);
                        fetchOriginWorld = null;
                    }
                }
            }

            //without a fetch location, the layer is not rendered
            if(fetchOriginWorld == null) {
                Message.print("VectorLayer","Vector layer "+this.dataModel.getLabel()+" has no fetch origin to render");
                return;
            }

            //set fetch parameters in the model view
            view.setFetchRadius(fetchRadiusM.get());
            view.setFetchOrigin(fetchOriginWorld);
            vectorRequest.view = view;
        }

        //create a ModelLayer in a LayerList for canvas rendering of the model

        LayerList explodeList = null;
        if(canvas != null) {

            //default depth for this model in 2D mode, 'null' if the model has a Z component
            ZModelHorizontal zModelHorizontal = new ZModelHorizontal(view.getDefaultZ());
            // Models with a Z component get no horizontal Z model, so their own Z values are used.
            if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
                zModelHorizontal = null;
            }

            // Each canvas render gets a fresh RenderManager. It is kept in the request because
            // findObjects selects with it.
            RenderManager rm = RenderManager.createForView(view);
            vectorRequest.renderManager = rm;

            ModelLayer modelLayer = new ModelLayer(this.dataModel.getDataSetName(), this.dataModel.getModelId(), zModelHorizontal, this.modifierSet, null);
            modelLayer.setLayoutModifierSet(this.layoutModifierSet);
            modelLayer.setColorFilter(request.colorFilter);
            explodeList = new LayerList();
            explodeList.add(modelLayer);

            //register the symbol library to render model symbols
            SymbolLibrary symbolLibrary = this.dataModel.getDataSet().getSymbolLibrary();
            if(symbolLibrary != null) {
                // The same library is registered under every active name taken from the legend at
                // construction.
                for(String symbolLibraryName : this.symbolLibraryNames) {
                    rm.setSymbolLibrary(symbolLibraryName, symbolLibrary);
                }
            }
        }

        //compute depth clip values to use
        double znear = ViewDataManager.computeViewDepth(this.clipDistance, viewRenderManager, view.getProjection(), false);
        double zfar = ViewDataManager.computeViewDepth(this.clipDistance, viewRenderManager, view.getProjection(), true);

        if((this.hasTextLabels == true) && (canvas != null)) {
            LegendSetup lSetup;
            lSetup = this.dataModel.getDataSet().getLegend().getForModel(this.dataModel.getModelId());
            // The label clip distance of the legend follows this frame's far depth.
            lSetup.setLayoutClipDistance(zfar);
        }

        //render depending on model type
        ArrayList<VectorBlock> blocks = new ArrayList<VectorBlock>();

        if(this.dataModel.hasBlockData() == false) {
            //models without block data are rendered completely

            VectorBlock block = this.dataModel.getAllData();

            // A block still loading is skipped. loadState becomes complete only once the full data
            // is present.
            if((block != null) && (block.loading == false)) {
                this.loadState = LOAD_COMPLETE;

                MemoryDataSet memoryDataSet = this.dataModel.asDataSet(block.data);
                // Every rendered block's data is added to request.dataSets. findObjects and the
                // hotspots work only on these sets.
                vectorRequest.dataSets.add(memoryDataSet);

                if(canvas != null) {
                    // A child graphics is used so transform or clip changes made by the renderer
                    // do not reach the caller's canvas. It is disposed after use.
                    Graphics2D renderGraphics = (Graphics2D)canvas.create();
                    vectorRequest.renderManager.render(StandardGroup.create(memoryDataSet), explodeList, new ViewGraphics(renderGraphics));
                    renderGraphics.dispose();
                }
                if(g != null) {
                    // g is null in the canvas pass, so blocks are collected for WebGL only in the
                    // GL passes.
                    blocks.add(block);
                }

                // Refreshing the access time keeps the block from being purged in
                // doGarbageCollect.
                block.accessTime = viewRenderManager.getFrameTime();
                Message.print("VectorLayer","Rendered all objects of dataset '"+this.dataModel.getDataSetName()+"'");
            }
        }
        else {
            //create spatial index for the model
            if(this.spatialIndex == null) {
                // The spatial index is built on the first render of a block-data model and then
                // reused.
                this.spatialIndex = SpatialIndex.create(this.dataModel.getDataSet(), this.dataModel.getModelId());
            }

            ArrayList<DataSetBlock> missingBlocks = new ArrayList<DataSetBlock>();
            ArrayList<VectorBlock> fetchBlocks = new ArrayList<VectorBlock>();
            // This fills missingBlocks and fetchBlocks and returns one of the LOAD_ states.
            this.loadState = ViewDataManager.getFrameLoadList(this.dataModel, this.spatialIndex, znear, view.getDefaultZ(), viewRenderManager, view.getProjection(), missingBlocks, fetchBlocks);

            ArrayList<VectorBlock> renderBlocks = new ArrayList<VectorBlock>();
            ViewDataManager.getFrameRenderList(this.dataModel, this.spatialIndex, zfar, viewRenderManager, view, renderBlocks);

            Graphics2D renderGraphics = null;
            int nObjects = 0;
            for(VectorBlock block : renderBlocks) {
                if(block.data != null) {
                    MemoryDataSet memoryDataSet = this.dataModel.asDataSet(block.data);
                    vectorRequest.dataSets.add(memoryDataSet);

                    if(canvas != null) {
                        if(renderGraphics == null) {
                            // One child graphics is shared by all blocks of the frame and disposed
                            // once after the loop.
                            renderGraphics = (Graphics2D)canvas.create();
                        }
                        vectorRequest.renderManager.render(StandardGroup.create(memoryDataSet), explodeList, new ViewGraphics(renderGraphics));
                    }
                    if(g != null) {
                        blocks.add(block);
                    }

                    nObjects += block.data.getObjectCount();
                }

                // The access time is refreshed even for blocks with no data yet.
                block.accessTime = viewRenderManager.getFrameTime();
            }
            if(renderGraphics != null) {
                renderGraphics.dispose();
            }

            Message.print("VectorLayer","Rendering "+renderBlocks.size()+" blocks ("+fetchBlocks.size()+" loaded,"+missingBlocks.size()+" missing,state "+this.loadState+",objects "+nObjects+") of dataset '"+this.dataModel.getDataSetName()+"'");

            if(missingBlocks.size() > 0) {
                DataSetBlock dataSetBlock;

                the_end:
                {
                    ArrayList<DataSetBlock> closestBlocks = missingBlocks;

                    if(closestBlocks.size() == 0) {
                        break the_end;
                    }

                    // blockLoading is true only while a block is being read below. Seeing it here
                    // means a read is still in progress, so no second read starts.
                    if(this.blockLoading == true) {
                        break the_end;
                    }

                    // At most one missing block is read per call, the first entry of
                    // missingBlocks, which the log message treats as the closest. The repaint
                    // request below brings another frame, which then picks the next missing block,
                    // so the blocks load one per frame.
                    dataSetBlock = closestBlocks.get(0);
                    String blockId = dataSetBlock.name;

                    VectorBlock block;
                    // The block is registered with the data model before its data is read, so a
                    // second lookup for the same blockId finds it and does not start another read.
                    if((block = this.dataModel.getBlockData(blockId)) == null) {
                        this.blockLoading = true;

                        block = new VectorBlock(blockId, dataSetBlock, viewRenderManager.getFrameTime());
                        block.loading = true; //set this before the block is associated to the data model!
                        this.dataModel.setBlockData(blockId, block);

                        try {
                            Message.print("VectorLayer","Loading closest block '"+blockId+"' of "+closestBlocks.size()+" in '"+this.dataModel.getDataSetName()+"' model "+this.dataModel.getModelId());
                            block.dataCRS = this.dataModel.getDataSet().getObjectCRS();
                            // The read blocks the render call. Bounds and object count are copied into
                            // the DataSetBlock only after the data is there, so the spatial
                            // bookkeeping matches what was read.
                            block.data = this.dataModel.readBlockData(blockId);
                            block.dataSetBlock.bounds = block.data.getBounds();
                            block.dataSetBlock.objectCount = Numbers.intToLong(block.data.getObjectCount());

                            //prepare the GPU triangle arrays before the block is marked as loaded
                            this.prepareBlockTriangles(block);
                        }
                        finally {
                            block.loading = false;
                            this.blockLoading = false;
                        }
                    }

                    block.accessTime = viewRenderManager.getFrameTime();
		            // renderManager is only assigned in prepareToRender. If that never ran,
		            // nothing requests the repaint and the next block waits for an unrelated
		            // frame.
		            if(this.renderManager != null) {
		                this.renderManager.requestRepaint();
		            }
                }//end of "the_end:" block
            }//end if(missingBlocks)
        }//end if(renderAll)

        //render the collected data blocks with WebGL
        if(blocks.size() > 0) {
            this.renderVectorBlocks(g, viewRenderManager, request, blocks, zfar);
        }

        //compute object hotspots, if a hotspot handler is set
        try {
            // Hotspots are only computed with a handler set, for a visible layer with valid bounds
            // and outside fast rendering.
            if(this.hotspotHandler == null) {
                return;
            }
            if(this.isVisible() == false) {
                return;
            }

            //if data bounds are invalid, rendering has no effect anyway
            if(this.getDataBounds().getBounds().isValid() == false) {
                return;
            }

            //no hotspots are computed during fast rendering
            if(viewRenderManager.isFastRender() == true) {
                return;
            }

            //cast request
            vectorRequest = (VectorRenderRequest)request;

            //recompute list if view projection changed
            if((this.hotspotProjection == null) || (this.hotspotProjection.same(vectorRequest.view.getProjection()) == false)) {

                int zMode = 3;
                if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
                    zMode = 0;
                }

                //make a copy of the view definition
                view = vectorRequest.view.copy();
                if(view.getDeviceTransform() == null) {
                    view.setDeviceTransform(AffineTransform.getTranslateInstance(0.0, 0.0));
                }

                //compute depth clip value to use
                double hotspotZfar = ViewDataManager.computeViewDepth(this.clipDistance, this.renderManager, view.getProjection(), true);

                int symbolSize = this.computeSymbolSize();

                this.hotspotProjection = request.view.getProjection();
                this.hotspots = VectorHotspots.getHotspots(this.transformCache, this.hotspotHandler, vectorRequest.dataSets, viewRenderManager, view, zMode, 0.0, hotspotZfar, symbolSize);
            }

            if(this.hotspots != null) {
                // The cached hotspots are appended to the manager's list on every frame that
                // reaches this point.
                viewRenderManager.getDisplayHotspotList().addAll(this.hotspots);
            }
        }
        catch(Exception e) {
            Message.printError("VectorLayer",e,"Error while adding hotspots");
        }
    }//renderVectorData()

    @Override
    public final void resetGL(GLGraphics g) {
        if(this.fillRenderer != null) {
            this.fillRenderer.resetGL(g);
        }
        if(this.lineRenderer != null) {
            this.lineRenderer.resetGL(g);
        }
        if(this.pointRenderer != null) {
            this.pointRenderer.resetGL(g);
        }
        // After a GL reset the texture handle is dropped without a delete call. A null field makes
        // renderVectorBlocks load a new texture.
        this.symbolTexture = null;
    }//resetGL()

    @Override
    public final RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, ViewDefinition view, Transform3D parentTransform) {
        // The manager is kept for repaint requests after block loads and for depth computations in
        // findObjects and hotspots.
        this.renderManager = viewRenderManager;

        int zMode = 3;
        if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
            zMode = 0;
        }

        VectorRenderRequest request = new VectorRenderRequest();
        request.view = view;
        request.objectPool = null;
        request.zMode = zMode;
        request.zValue = 0.0;
        // The lists are created before any early return, so the render methods and findObjects can
        // use them without null checks.
        request.objectBlocks = new ArrayList<>();
        request.dataSets = new ArrayList<>();

        //cancel if layer is not ready
        if(this.viewPromise.isResolved() == false) {
            return(request);
        }

        //if data bounds are invalid, rendering has no effect anyway
        if(this.getDataBounds().getBounds().isValid() == false) {
            return(request);
        }

        //nothing more to prepare if layer isn't visible
        if(this.isVisible() == false) {
            return(request);
        }

        request.viewMatrix = ViewRenderManager.createViewMatrix(request.view.getProjection());

        //compute model matrix for the data bounds, centered at the center of the bounds
        String worldCRS = this.getDataBounds().getCRS();
        // The model matrix is centered on the center of the data bounds. For example, X bounds of
        // 1000..3000 give a center of 2000.
        OBounds3D transformedBounds = OBounds3D.fromBounds(this.getDataBounds().getBounds());
        OPoint3D center = transformedBounds.getCenter();
        request.modelMatrix = GLMatrix.fromTransform(ViewRenderManager.createCRSTransformation(request.view.getProjection(), worldCRS, center));
        request.customNearFar = Range.getNearFarRangeZ(request.modelMatrix.transformBounds(transformedBounds), zMode, 0.0, request.view).moveMax(100.0);

        if(this.useWebGL) {
            this.fillRenderer.prepareToRender(frameDefinition, g, viewRenderManager, request);
        }
        if(this.useWebGL) {
            this.lineRenderer.prepareToRender(frameDefinition, g, viewRenderManager, request);
        }
        if(this.useWebGL) {
            this.pointRenderer.prepareToRender(frameDefinition, g, viewRenderManager, request);
        }
        return(request);
    }//prepareToRender()

    /**
     * Check if vector layer should be rendered in the specified method.
     * @param renderPass render pass: 0 = 3D, 1 = 3D foreground, 2 = canvas
     */
    private boolean isRenderPass(int renderPass) {
        boolean isHeightRendering = ((this.fillRenderer != null) && (this.fillRenderer.hasHeightRendering() == true));
        // Height rendering is checked first, so it restricts the layer to pass 0 even when text
        // labels would otherwise add the canvas pass.
        if(isHeightRendering == true) {
            return((renderPass == 0) && true);
        }

        //vector geometry with text labels is also rendered to the canvas
        if((this.hasTextLabels == true) && (renderPass == 2)) {
            return(true);
        }

        //without WebGL, only the canvas pass is used
        if(this.useWebGL == false) {
            return((renderPass == 2) && true);
        }

        //depth rendering uses the 3D pass
        if(this.useDepthRendering == true) {
            // useDepthRendering is false after construction and changes only through
            // setUseDepthRendering.
            return((renderPass == 0) && true);
        }

        //otherwise vector data is rendered in the foreground pass
        return((renderPass == 1) && true);
    }//isRenderPass()

    @Override
    public final void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        //check if vector layer should be rendered in this pass
        if(this.isRenderPass(0) == false) {
            return;
        }
        // Errors are logged instead of thrown, so one failing layer does not stop the frame.
        try {
            this.renderVectorData(g, null, viewRenderManager, request);
        }
        catch(Exception e) {
            Message.printError("VectorLayer",e,"Error while rendering (3D) vector layer '"+this.dataModel.getDataSetName()+"' model "+this.dataModel.getModelId());
        }
    }//render3D()

    @Override
    public final void renderForeground3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        //check if vector layer should be rendered in this pass
        if(this.isRenderPass(1) == false) {
            return;
        }
        try {
            this.renderVectorData(g, null, viewRenderManager, request);
        }
        catch(Exception e) {
            Message.printError("VectorLayer",e,"Error while rendering (3D foreground) vector layer '"+this.dataModel.getDataSetName()+"' model "+this.dataModel.getModelId());
        }
    }//renderForeground3D()

    @Override
    public final void render2D(Graphics2D canvas, ViewRenderManager viewRenderManager, RenderRequest request) {
        //check if vector layer should be rendered in this pass
        if(this.isRenderPass(2) == false) {
            return;
        }
        try {
            this.renderVectorData(null, canvas, viewRenderManager, request);
        }
        catch(Exception e) {
            Message.printError("VectorLayer",e,"Error while rendering (2D) vector layer '"+this.dataModel.getDataSetName()+"' model "+this.dataModel.getModelId());
        }
    }//render2D()

    @Override
    public final void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        //vector layers don't write to the CPU depth buffer
    }//fillDepthBuffer()

    @Override
    public final ArrayList<DataSetObject> findObjects(RenderRequest request, Rectangle ndcRect) {
        try {
            // The request must be the VectorRenderRequest from prepareToRender. Selection uses the
            // data sets, manager and view stored by the last render of that request.
            VectorRenderRequest vectorRequest = (VectorRenderRequest)request;
            int zMode = 3;
            if(this.dataModel.getModelDefinition().getCoordinateModel().hasComponentZ() == true) {
                zMode = 0;
            }

            //make a copy of the view definition
            ViewDefinition view = request.view.copy();
            if(view.getDeviceTransform() == null) {
                view.setDeviceTransform(AffineTransform.getTranslateInstance(0.0, 0.0));
            }

            //check if the model should be visible, based on the scale limits
            if(this.isVisibleAtScale(view) == false) {
                Message.print("VectorLayer","Vector layer "+this.dataModel.getLabel()+" is not visible because of scale limits");
                return(new ArrayList<DataSetObject>());
            }

            //compute depth clip value to use
            double zfar = ViewDataManager.computeViewDepth(this.clipDistance, this.renderManager, view.getProjection(), true);

            //select objects in NDC rectangle
            return(VectorSelection.selectObjects(vectorRequest.dataSets, vectorRequest.renderManager, vectorRequest.view, ndcRect, zMode, 0.0, zfar));
        }
        catch(Exception e) {
            Message.printError("VectorLayer",e,"Error while selecting objects");
        }
        return(new ArrayList<DataSetObject>());
    }//findObjects()

    /**
     * Try to find objects in the vector layer, which have the specified value in any of the specified attributes.
     * @param attributeSetName name of the attribute set
     * @param attributeNames list of attributes to check
     * @param attributeValue required attribute value
     * @return List of objects, can be empty, never null
     * @throws Exception if an error occurred
     */
    public final ArrayList<DataSetObject> findByAttribute(String attributeSetName, String[] attributeNames, String attributeValue) throws Exception {
        ArrayList<DataSetObject> foundObjects = new ArrayList<DataSetObject>();

        //find attribute restrictions
        AttributeRestriction attributeRestriction = new AttributeRestriction(this.dataModel.getModelId());
        // Each accepted attribute adds one IN item holding the single search value. Rejected
        // attributes are logged and skipped.
        for(String attributeName:attributeNames) {
            AttributeSetDefinition attributeSetDefinition;
            // An unknown attribute set makes every attribute be skipped.
            if((attributeSetDefinition = this.dataModel.getModelDefinition().findAttributeSet(attributeSetName)) == null) {
                Message.print("VectorLayer","Attribute set '"+attributeSetName+"' not found");
                continue;
            }
            AttributeDefinition attributeDefinition;
            if((attributeDefinition = attributeSetDefinition.find(attributeName)) == null) {
                Message.print("VectorLayer","Attribute '"+attributeName+"' not found");
                continue;
            }
            if(attributeDefinition.isFloatingPoint() == true) {
                Message.print("VectorLayer","Floating-point attribute '"+attributeName+"' cannot be used to search by value");
                continue;
            }
            Object searchValue;
            // The value is parsed by the attribute's own type. If parsing gives null, that
            // attribute is skipped.
            if((searchValue = attributeDefinition.valueFromString(attributeValue)) == null) {
                Message.print("VectorLayer","Cannot search for a null attribute value ("+attributeValue+")");
                continue;
            }
            Object[] searchValues = new Object[]{searchValue};
            // '*' is treated as a wildcard only for alphanumeric attributes.
            boolean isWildcard = ((attributeDefinition.isAlphaNumeric() == true) && (Strings.contains(attributeValue, "*") == true));
            AttributeRestrictionItem attributeRestrictionItem = new AttributeRestrictionItem(attributeSetDefinition.getName(), attributeDefinition.getName(), "IN", searchValues, isWildcard);
            attributeRestriction.add(attributeRestrictionItem);
        }
        // With no usable restriction the result is empty, not the whole model.
        if(attributeRestriction.getRestrictionCount() == 0) {
            return(foundObjects);
        }

        Message.print("VectorLayer","Finding value '"+attributeValue+"' of attributes '"+attributeSetName+":"+Strings.join(attributeNames, ",")+"' in model "+this.dataModel.getModelId()+" of dataset '"+this.dataModel.getDataSetName()+"'");
        Message.print("VectorLayer","Attributes is "+Strings.join(attributeNames, ","));

        VectorDataSet vectorDataSet;
        SpatialInformationObject[] found;
        vectorDataSet = this.dataModel.getDataSet();
        if(vectorDataSet.getDataSet() instanceof TileCachedDataSet) {
            TileCachedDataSet tileCachedDataSet = (TileCachedDataSet)vectorDataSet.getDataSet();
            ModelIterator modelIterator = tileCachedDataSet.getModelIterator(this.dataModel.getModelId());
            found = Model.filterModelObjects(vectorDataSet.getDataSet(), modelIterator, null, null, attributeRestriction);
            modelIterator.close();
        }
        else {
            found = DefaultDataSet.getObjects(vectorDataSet.getDataSet(), this.dataModel.getModelId(), null, null, attributeRestriction);
        }
        // A null result becomes an empty array, so the loop and the count always work.
        if(found == null) {
            found = new SpatialInformationObject[0];
        }

        Message.print("VectorLayer","Found "+found.length+" objects");

        // The description is copied, so setting the CRS does not change the source data set's
        // description.
        DataSetDescription dataSetDescription = vectorDataSet.getDataSet().getDataSetDescription().copy();
        dataSetDescription.setCRS(this.dataModel.getDataSet().getObjectCRS());
        Properties resourceDescriptor = new Properties();
        Model memoryModel = Model.create(this.dataModel.getModelDefinition());
        // The results go into a new NO_EDITING memory data set on each call, so every
        // DataSetObject has a data set to refer to.
        MemoryDataSet memoryDataSet = new MemoryDataSet(dataSetDescription, DataSetPermissions.NO_EDITING, new Model[]{memoryModel}, vectorDataSet.getLegend(), vectorDataSet.getResourceName(), resourceDescriptor, vectorDataSet.getResourceDescriptor());

        // Objects read in the resource CRS are converted to the object CRS. This is done on
        // copies, so the source objects are unchanged.
        CRSTransform crsTransform = new CRSTransform(this.dataModel.getDataSet().getResourceCRS(), this.dataModel.getDataSet().getObjectCRS());

        for(SpatialInformationObject blockObject : found) {
            SpatialInformationObject copy = blockObject.copySpatial();
            copy.transform(crsTransform, false);
            memoryModel.addObject(copy, false);
            DataSetObject blockTupel = new DataSetObject(memoryDataSet, this.dataModel.getModelDefinition(), copy);
            foundObjects.add(blockTupel);
        }
        return(foundObjects);
    }//findByAttribute()

    /**
     * Get the list of attribute identifiers like 'attrset1:attrname3' with which geometries in the vector data model can be searched.
     */
    public final ArrayList<String> getAttributeDefinitions() {
        // Floating-point attributes are listed too, although findByAttribute skips them.
        ArrayList<String> attrDefinitions = new ArrayList<String>();
        ModelDefinition modelDefinition = this.getVectorDataModel().getModelDefinition();
        for(int j=0; j<modelDefinition.getAttributeSetCount(); j++) {
            AttributeSetDefinition attrSetDefinition = modelDefinition.getAttributeSet(j);
            String attrSetName = attrSetDefinition.getName();
            for(int k=0; k<attrSetDefinition.size(); k++) {
                AttributeDefinition attrDefinition = attrSetDefinition.get(k);
                String attrName = attrDefinition.getName();
                attrDefinitions.add(attrSetName+":"+attrName);
            }
        }
        return(attrDefinitions);
    }//getAttributeDefinitions()

    /**
     * Get the clip distance used for rendering.
     */
    public final double getClipDistance() {
        return(this.clipDistance);
    }//getClipDistance()

    /**
     * Set the clip distance used for rendering.
     */
    public final void setClipDistance(double clipDistance) {
        this.clipDistance = clipDistance;
    }//setClipDistance()

    /**
     * Test if this is a vector layer for the given data model instance.
     */
    public final boolean hasDataModel(VectorDataModel vectorModel) {
        // This compares identity, not equality.
        if(this.dataModel == vectorModel) {
            return(true);
        }
        return(false);
    }//hasDataModel()

    /**
     * Get the loading state of the vector data.
     * @return LOAD_UNDEFINED, LOAD_COMPLETE, LOAD_ACTIVE, LOAD_PAUSED
     */
    public final int getLoadState() {
        return(this.loadState);
    }//getLoadState()

    /**
     * Check if the layer is configured to be WebGL renderable.
     */
    public final boolean getUseWebGL() {
        return(this.useWebGL);
    }//getUseWebGL()

    /**
     * Check if the layer is configured to be depth-rendered.
     */
    public final boolean getUseDepthRendering() {
        return(this.useDepthRendering);
    }//getUseDepthRendering()

    /**
     * Set to true to disable framebuffer rendering. The standard is to prefer framebuffer rendering.
     */
    public final void setUseDepthRendering(boolean useDepthRendering) {
        this.useDepthRendering = useDepthRendering;
    }//setUseDepthRendering()

    /**
     * Set display hotspot handler implementation, which allows to perform actions for selected objects.
     */
    public final void setHotspotHandler(DisplayHotspotHandler hotspotHandler) {
        this.hotspotHandler = hotspotHandler;
    }//setHotspotHandler()

    /**
     * Invalidate all cached data of the data model.
     */
    public final void invalidateAllData() {
        this.dataModel.invalidateAllData();
    }//invalidateAllData()

}// /VectorLayer
