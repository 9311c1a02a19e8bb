package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.geomodel.GeometryModelLayer;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialAreaLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialLineLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialPointLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorLayer;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.gltf.GLTFLayer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLegend;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.orbitx.publisher.dataset.DataSetLayer;
import com.torvibex.orbitx.publisher.dataset.ImageLayer;
import com.torvibex.orbitx.publisher.dataset.MeshLayer;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.MeshResourceView;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Resource view for the generic file resource opened in the viewer. 
 * Coordinates an ArrayList of view layers.
 */
public class GenericResourceView implements M3DResourceView, MeshResourceView {
	/** Resource */
	private GenericResource resource;
	/** Project. */
	private GenericProject project;
	/** Parent view. */
	private M3DView view;
	/** Map viewer. */
	private MapViewer mapViewer;
	/** Modifier set assigned to this resource. */
	private ModifierSet modifierSet;
	/** List of internal layers the manager is managing. For each generic file project, this list gives the
	 * ArrayList of view(viewer) layers managed by that generic file project. */
	private TreeMap<GenericProjectFile,ArrayList<ViewLayer>> layersByFile;
	/** Load promise.*/
	private APromise<M3DResourceView> loadPromise;
	/** Tag filter applied to this view. */
	private String tagFilter;
	/** Tag filter applied to this view for resource groups. */
	private boolean tagFilterResourceGroupUseChildren;
	/** Time filter applied to this view. */
	private TimePeriod timeFilter;
	/** Time filter applied to this view for resource groups. */
	private boolean timeFilterResourceGroupUseChildren;
	
	/** Constructor. Creates the view layers of the resource. */
	public GenericResourceView(GenericResource resource,M3DView view,ModifierSet modifierSet,
			boolean waitUntilReady)throws Exception {
		//Set view.
		if(view==null){throw new IllegalArgumentException("GenericResourceView : The view is null");}
		// The null check must come first because the next step calls getMapViewer on the view.
		this.view=view;
		//Map viewer.
		this.mapViewer=view.getMapViewer();
		//Set resource.
		this.resource=resource;
		//Set resource project.
		this.project=resource.getProject();
		//Modifier set to be used.
		this.modifierSet=modifierSet;
		//Set with no tag filter.
		this.tagFilter=null;
		//Start the layer load promise.
		loadPromise=new APromise<M3DResourceView>();
		//Begin the load layers.
		loadLayers();
	}
	
	/**
	 * Get the view.
	 * @return the view.
	 */
	public M3DView getView(){
		return view;
	}
	
	@Override
	/**
	 * Get the time filter for this resource view.
	 */
	public TimePeriod getTimeFilter(){
		return timeFilter;
	}

	@Override
	/**
	 * Get whether time filter is applied to the whole resource group.
	 */
	public boolean getTimeFilterResourceGroupUseChildren(){
		return timeFilterResourceGroupUseChildren;
	}
		
	@Override
	/**
	 * Set the time filter for this resource view.
	 */
	public void setTimeFilter(TimePeriod timeFilter,boolean useChildren){
		// Only stores the filter. Layer visibility changes on the next set*Visible call, not here.
		this.timeFilter=timeFilter;
		this.timeFilterResourceGroupUseChildren=useChildren;
	}

	/**
	 * Get the view layers managed by the resource.
	 */
	@Override
	public List<ViewLayer> getViewLayers(){
		// A new list on every call, in the iteration order of the TreeMap keys. Changing it does
		// not change layersByFile, but the layer objects are shared. Empty when layers have not
		// been created.
		ArrayList<ViewLayer> viewLayers=new ArrayList<ViewLayer>();
		if(layersByFile==null){return viewLayers;}
		// Every key is present, so get never returns null here. A file that produced no layers was
		// never added.
		for(GenericProjectFile file:layersByFile.keySet()){viewLayers.addAll(layersByFile.get(file));}
		return viewLayers;
	}
	
	/**
	 * Loads the view layers for the resource.
	 */
	private GenericResourceView loadLayers(){
		//Avoid reloading layers already loaded.
		if(loadPromise.isResolved()){return this;}
		// Any failure here, including one while waiting for a layer, rejects loadPromise instead
		// of propagating, so the constructor does not throw for load errors. If the failure comes
		// before layersByFile is assigned, the field stays null and every layer query sees an
		// empty list. Layers are published before the readiness wait. They are then hidden and
		// stay hidden until one of the set*Visible methods is called.
		try{
			//
			// Built locally and assigned to layersByFile only after every file has been examined.
			// A failure while creating layers therefore never leaves a partly filled map behind.
			TreeMap<GenericProjectFile,ArrayList<ViewLayer>> layers=new TreeMap<GenericProjectFile,ArrayList<ViewLayer>>();
			//Set the layers.
			for(GenericProjectFile file:project.getFileProjects()){
				final String resourceFileName=file.getLocation();
				// Same object as modifierSet. Only the dataset branch passes it on.
				ModifierSet subModifierSet=modifierSet;
				//
				Message.print("GenericResourceView","Creating layers for resource '"+resourceFileName+"'");
				// Stays null when no branch recognises the file. Such a file gets no entry in the
				// map and is skipped without an error. Branches are tried in order (mesh, point
				// cloud, dataset, image), and the first match wins.
				ArrayList<ViewLayer> layersList=null;
				//Create the mesh layer.
				if(MeshLayer.isMeshLayer(resourceFileName)){
					ViewLayer layer=MeshLayer.createResourceLayer(mapViewer,resourceFileName,modifierSet);
					Message.print("GenericResourceView","Opened mesh '"+resourceFileName+"'");
					layersList=new ArrayList<ViewLayer>();
					layersList.add(layer);
				}
				//Specific code to manage point cloud resources.
				else if(PointCloudLayer.isPointCloudResource(resourceFileName)){
					ArrayList<ViewLayer> ipcl=new ArrayList<ViewLayer>();
					//Get the dataModel from the GenericProjectFile
					PointCloudDataModel pcdm = file.getPointCloudDataModel();
					//Create the PointCloudLayer from the PointCloudDataModel
					PointCloudLayer pcl=new PointCloudLayer(pcdm);
					// The layer wraps the data model already held by the file. No file is read in
					// this branch.
					ipcl.add(pcl);
					Message.print("GenericResourceView","Opened pointcloud '"+resourceFileName+"'");
					layersList=ipcl;
				}
				//Try to open the resource as dataset layers.
				else if(DataSetFactory.isDataSetResource(resourceFileName)){
					//Configuration parameters.
					TreeMap<String,Object> configuration=new TreeMap<String,Object>();
					//If the generic file project has a vector dataset, add it to the configuration parameters.
					if(file.getVectorDataSet()!=null){
						// These configuration keys are added only when the file has a vector
						// dataset. Otherwise the dataset layers are created from an empty
						// configuration.
						configuration.put("configDataSet",file.getVectorDataSet().getDataSet());
						configuration.put("configVectorDataSet",file.getVectorDataSet());
						configuration.put("configUseVectorDataSet",true);
						configuration.put("configModifierSetPoint",file.getVectorLegendModifierSetForPoints());
						configuration.put("configModifierSetLine",file.getVectorLegendModifierSetForLines());
						configuration.put("configModifierSetArea",file.getVectorLegendModifierSetForAreas());
					}
					//
					ArrayList<ViewLayer> dslayers=DataSetLayer.createResourceLayers(
							(this.resource.getWorkspace()==null)?null:this.resource.getWorkspace().getSessionManager().getSession().getLogin(),
							file.getResource(),resourceFileName,null,null,subModifierSet,configuration);
					// The log reports one dataset even when createResourceLayers returns several
					// layers.
					Message.print("GenericResourceView","Opened dataset '"+resourceFileName+"'");
					layersList=dslayers;
				}
				//Try to open the resource as image layer.
				else if(ImageLayer.isImageResource(resourceFileName)){
					ViewLayer layer=ImageLayer.createResourceLayer(mapViewer,resourceFileName,modifierSet);
					Message.print("GenericResourceView","Opened image '"+resourceFileName+"'");
					layersList=new ArrayList<ViewLayer>();
					layersList.add(layer);
				}
				//If opened, register the layers of the file.
				if(layersList!=null){
					//
					layers.put(file, layersList);
				}
			}
			//
			layersByFile=layers;
			//Show number of layers.
			Message.print("GenericResourceView","Created "+layersByFile.size()+" layers.");
			//Invisible everything (wait for isReady).
			for(ViewLayer layer:getViewLayers()){layer.setVisible(false);}
			//Wait for each to be ready.
			for(ViewLayer layer:getViewLayers()){layer.isReady().waitFor();}
			//Resolve.
			loadPromise.resolve(this);
		}
		catch(Exception ex){
			// Logged and passed to the promise. Nothing is rethrown.
			Message.printError("GenericResourceView",ex,"Error opening generic project.");
			// After a rejection, the loop in getLoadState no longer reports 0 for pending.
			loadPromise.reject(ex);
		}
		// Returns this whether loading succeeded or failed. Callers must check isReady() for the
		// outcome.
		return this;
	}

	/**
	 * Set the tag filter for this resource view.
	 */
	@Override
	public void setTagFilter(String tagName,boolean useForResourceGroup){
		// Only stores the filter. Layer visibility changes on the next set*Visible call, not here.
		this.tagFilter=tagName;
		this.tagFilterResourceGroupUseChildren=useForResourceGroup;
	}
		
	/**
	 * Get the tag filter for this resource view.
	 */
	@Override
	public String getTagFilter(){
		return tagFilter;
	}

	/**
	 * Get whether tag filter is applied to the whole resource group.
	 */
	@Override
	public boolean getTagFilterResourceGroupUseChildren(){
		return tagFilterResourceGroupUseChildren;
	}

	@Override
	public APromise<M3DResourceView> isReady(){
		// Settled by loadLayers, which the constructor calls directly. A load failure shows up
		// here as a rejection, not as an exception from the constructor.
		return loadPromise;
	}
	
	/**
	 * Close the resource view.
	 */
	public void close(GLGraphics g){
		//
		for(ViewLayer viewLayer:getViewLayers()){viewLayer.close(g);}
	}

	/** Find all the attribute definitions available in the vector layers of the resource.
	 * @return Array list of all the available attribute definitions. */
	public ArrayList<String> findAttributeDefinitions(){
		//
		try{
			//Initialize the result.
			ArrayList<String> result=new ArrayList<String>();
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				// Definitions are appended in layer order and not deduplicated, so a name shared
				// by two layers appears twice.
				if(viewLayer instanceof VectorLayer){
					//Get attribute definitions for this layer.
					ArrayList<String> layersOut=((VectorLayer)viewLayer).getAttributeDefinitions();
					//Add all.
					for(int j=0;j<layersOut.size();j++){result.add(layersOut.get(j));}
				}
			}
			//Result.
			return result;
		}
		catch(Exception ex){
			// One failing layer discards the results of every layer, and an empty list is
			// returned.
			Message.printError("GenericResourceView",ex,"Error finding attribute definitions.");
			return new ArrayList<String>();
		}
	}

	/**
	 * Find all the objects(DataSetObject) in the vector layers of the resource attending to number, exclude or include.
	 * @param att Attribute.
	 * @param listing Vector of Strings representing the listing.
	 * @param eoi Can be exclude,include or number.
	 * @return Array list of DataSetObject.
	 */
	public ArrayList<DataSetObject> findByAttribute(String att,String[] listing,
			String eoi){
		//
		try{
			//
			ArrayList<DataSetObject> result=new ArrayList<DataSetObject>();
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				// Matches from all vector layers are appended in layer order.
				if(viewLayer instanceof VectorLayer){
					//Find the objects in this layer.
					ArrayList<DataSetObject> layersOut=((VectorLayer)viewLayer).findByAttribute(att,listing,eoi);
					//
					for(int j=0;j<layersOut.size();j++){result.add(layersOut.get(j));}
				}
			}
			//Result.
			return result;
		}
		catch(Exception ex){
			// One failing layer discards the results of every layer, and an empty list is
			// returned.
			Message.printError("GenericResourceView",ex,"Error finding dataset objects.");
			return new ArrayList<DataSetObject>();
		}
	}

	/**
	 * Set the clip distance of the vector layers of the resource.
	 * @param dist Distance.
	 */
	public void setClipDistanceVectorLayers(double dist){
		//
		try{
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				//
				if(viewLayer instanceof VectorLayer){
					((VectorLayer)viewLayer).setClipDistance(dist);
				}
				// Checked separately, not with else, so a layer of both types gets the distance
				// from both calls.
				if(viewLayer instanceof MapObjectLayer){
					((MapObjectLayer)viewLayer).setClipDistance(dist);
				}
			}
		}
		catch(Exception ex){
			// An exception stops the loop. Layers already visited keep the new distance and the
			// rest keep the old one.
			Message.printError("GenericResourceView",ex,"Error setting clip distance of the vector layers.");
		}
	}

	/**
	 * Set use depth rendering of the vector layers of the resource.
	 * @param useDepthRendering: Use depth rendering flag.
	 */
	public void setDepthRenderingVectorLayers(boolean useDepthRendering){
		//
		try{
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				//
				if(viewLayer instanceof VectorLayer){
					((VectorLayer)viewLayer).setUseDepthRendering(useDepthRendering);
				}
			}
		}
		catch(Exception ex){
			// An exception stops the loop. Layers already visited keep the new setting.
			Message.printError("GenericResourceView",ex,"Error setting depth rendering of the vector layers.");
		}
	}
	
	/**
	 * Get the load state of the resource.
	 * @return 0 if the resource is still loading or on error, 2 if any vector layer is in state 2,
	 * otherwise 3 if any vector layer is in state 3, otherwise 1.
	 */
	public int getLoadState(){
		//
		try{
			//
			if(loadPromise.isPending()){return 0;}
			//
			int result=1;
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				// A state of 2 wins at once. A state of 3 is kept unless a later layer reports 2.
				// For example, states 3,1,2 give 2; states 1,3 give 3; no vector layers give 1.
				// While loading, or on an exception, the result is 0.
				if(viewLayer instanceof VectorLayer){
					//
					int layerState=((VectorLayer)viewLayer).getLoadState();
					//
					if(layerState==VectorLayer.LOAD_ACTIVE){return 2;}
					//
					if(layerState==VectorLayer.LOAD_PAUSED){result=3;}
				}
			}
			//
			return result;
		}
		catch(Exception ex){
			// An exception gives 0, the same value as still loading.
			Message.printError("GenericResourceView",ex,"Error getting 'load state'.");
			return 0;
		}
	}
	
	/**
	 * Get whether any of the vector layers uses WebGl.
	 * @return True if any of the vector layers uses WebGl.
	 */
	public boolean getUseWebGL(){
		//
		try{
			//
			boolean result=false;
			//Iterate layers.
			for(ViewLayer viewLayer:getViewLayers()){
				if(viewLayer instanceof VectorLayer){
					// There is no early exit. The result is true if any vector layer reports true.
					if(((VectorLayer)viewLayer).getUseWebGL()){result=true;}
				}
			}
			//
			return result;
		}
		catch(Exception ex){
			// An exception gives false even if an earlier layer reported true.
			Message.printError("GenericResourceView",ex,"Error getting 'use web gl'.");
			return false;
		}
	}
	
	/**
	 * Gets a suggested ground height. Returns null if none suggested.
	 * @return Suggested ground height or null if none could be suggested. 
	 */
	public Double getSuggestedGroundHeight(){
		for(ViewLayer viewLayer:getViewLayers()){
			//
			SpatialBounds bounds=viewLayer.getDataBounds().getBounds();
			// The first layer in map order with valid 3D bounds decides. Its minimum Z is
			// returned, not the minimum over all layers.
			if(bounds.isValid()&&bounds.is3D()){
				return new Double(bounds.getMinZ());
			}
		}
		//Not available.
		return null;
	}
	
	/**
	 * Gets the CRS for the resource, as the CRS of one of the layers.
	 * @return The CRS of the layers or null if not available (not yet loaded). 
	 */
	public String getCRS(){
		// Returns on the first layer, so only that layer's CRS is reported and the others are not
		// compared. Null when there are no layers.
		for(ViewLayer viewLayer:getViewLayers()){
			//
			return viewLayer.getDataBounds().getCRS();
		}
		//Not available.
		return null;
	}
	
	/**
	 * Show top view of the resource.
	 * @param toCRS CRS to which the view must be transformed, if defined. It can be null. 
	 */
	@Override
	public void showTopView(String toCRS){
		// Passes one bounds entry per layer, transformed to toCRS when it is given.
		NavigationActions.doTopAnimated(mapViewer,getLayerBounds(toCRS),0.0,true);
	}

	/**
	 * Gets the spatial bounds of the layers.
	 * @param toCRS CRS to which the view must be transformed, if defined. It can be null. 
	 * @return Bounds of the layers (CRS bounds if possible). If toCRS is not defined and is defined for the layers,
	 *         the CRS is kept in the bounds.
	 */
	@Override
	public ArrayList<CRSSpatialBounds> getLayerBounds(String toCRS){
		//
		ArrayList<CRSSpatialBounds> result=new ArrayList<CRSSpatialBounds>();
		//
		for(ViewLayer viewLayer:getViewLayers()){
			// With a null toCRS, each layer keeps its own CRS, so the list may mix CRSs.
			CRSSpatialBounds layerBounds=viewLayer.getDataBounds();
			//
			if(toCRS!=null){layerBounds=layerBounds.transformTo(toCRS);}
			//
			result.add(layerBounds);
		}
		//
		return result;
	}
	
	///////////////////////////////////////////////////////////////2-POINT CLOUD

	/**
	 * Gets the point cloud layers of the resource.
	 */
	public ArrayList<PointCloudLayer> getPointCloudLayers(){
		//
		ArrayList<PointCloudLayer> result=new ArrayList<PointCloudLayer>();
		//
		for(ViewLayer layer:getViewLayers()){if(layer instanceof PointCloudLayer){result.add((PointCloudLayer)layer);}}
		//Result.
		return result;
	}

	/**
	 * Gets the legend for the point cloud(s).
	 * @return Legend or null if there are no point clouds in the resource.
	 */
	public PointCloudLegend getPointCloudLegend(){
		//
		ArrayList<PointCloudLayer> layers=getPointCloudLayers();
		//
		if(layers.size()>0){
			//Legend, from the first point cloud layer.
			return new PointCloudLegend((layers.get(0)).getLegendParameters());
		}
		//No point clouds.
		return null;
	}

	/**
	 * Sets the legend for the point cloud(s).
	 * @param legend Legend to be set.
	 */
	public void setPointCloudLegend(PointCloudLegend legend){
		//
		ArrayList<PointCloudLayer> layers=getPointCloudLayers();
		//
		for(int i=0;i<layers.size();i++){(layers.get(i)).setLegendParameters(legend.getParameters());}		
	}

	/**
	 * Get whether any image layer is visible. 
	 * @return Always false.
	 */
	public boolean getImageVisible(){
		// Returns false regardless of the layers present.
		return false;
	}

	/**
	 * Find the resource for the specified view layer.
	 * @param imageLayer Specified view layer.
	 * @return The associated resource or null in any other case.
	 */
	public Resource findResourceForViewLayer(ViewLayer imageLayer){
		// Iterate view layers array.
		for(GenericProject project:layersByFile.keySet()){
			for(ViewLayer layer:layersByFile.get(project)){
				// Compared by identity, so only the very layer instance created by this view
				// matches.
				if (layer == imageLayer){
					// Return the associated resource.
					return project.getResource();
				}
			}
		}
		// The layer is not in this resource view, return null.
		return null;
	}
	
	/**
	 * Change image visibility.
	 * @param visible True to set the images visible.
	 */
	public void setImageVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			// Tag filtering can only hide a layer, never show one. With a project group and
			// group-level tagging (useChildren false), the group resource's tag decides for every
			// file. Otherwise each file's own resource decides. For example, visible=true with a
			// hidden tag gives false.
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all images in the resource.
			for(ViewLayer viewLayer:layersByFile.get(fileProject)){
				// Images are recognised by resource name, the same test used when the layers were
				// created, not by layer class.
				if(ImageLayer.isImageResource(viewLayer.getResourceName())){
					(viewLayer).setVisible(visible2);
				}
			}
		}
	}

	/**
	 * Change image transparency (GeometryModelLayer).
	 * @param transparency Transparency value in the range [0,1].
	 */
	public void setImageTransparency(double transparency){
		for(ViewLayer viewLayer:getViewLayers()){
			// Every GeometryModelLayer gets the transparency, whatever kind of file produced it.
			if(viewLayer instanceof GeometryModelLayer){
				((GeometryModelLayer)viewLayer).setTransparency(transparency);
			}
		}
	}

	/**
	 * Get whether the first point cloud is visible. 
	 * @return True if the first point cloud is visible.
	 */
	public boolean getPointCloudVisible(){
		//
		ArrayList<PointCloudLayer> layers=getPointCloudLayers();
		//
		if(layers.size()>0){
			//
			return (layers.get(0)).isVisible();
		}
		//No point cloud.
		return false;
	}

	/**
	 * Change point cloud visibility.
	 * @param visible True to set the point cloud visible.
	 */
	public void setPointCloudVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			// Same tag rule as for images: group-level when there is a group and useChildren is
			// false, otherwise per file. The filter is only ANDed with the requested visibility.
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all point clouds in the resource.
			for(ViewLayer viewLayer:layersByFile.get(fileProject)){
				// Point clouds are recognised by class here, unlike images and meshes.
				if(viewLayer instanceof PointCloudLayer){
					(viewLayer).setVisible(visible2);
				}
			}
		}
	}

	/**
	 * Get the viewer this resource view is currently associated with.
	 * @return The viewer or null if not associated with one.
	 */
	@Override
	public MapViewer getViewer(){
		return mapViewer;
	}
	
	///////////////////////////////////////////////////////////////3-MANAGE VECTOR LAYERS
	
	/**
	 * Get whether the first Point vector layer is visible. 
	 * @return True if the first Point vector layer is visible.
	 */
	public boolean getVectorPointVisible(){
		//
		ArrayList<ViewLayer> vectorLayers=new ArrayList<ViewLayer>();
		//
		for(ViewLayer layer:getViewLayers()){
			boolean b=false;
			//Add the vector layers that are Point type
			if(layer instanceof VectorLayer){
				// Geometry code 0 is taken as Point, following the comments below. Any
				// SpatialPointLayer counts as Point whatever its code.
				b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==0);
			}
			//Vector layers can be Point, Line or Area type but SpatialPointLayer is always a Point type.
			if(layer instanceof SpatialPointLayer){b=true;}
			//
			if(b){vectorLayers.add((VectorLayer)layer);}
		}
		//
		if(vectorLayers.size()>0){
			//
			return (vectorLayers.get(0)).isVisible();
		}
		//No vector layers.
		return false;
	}

	/**
	 * Change Point vector layer visibility.
	 * @param visible True to set the Point vector layer visible.
	 */
	public void setVectorPointVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			// Same tag rule as the other visibility setters. The result only narrows the requested
			// visibility.
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all Point vector layers in the resource.
			for(ViewLayer layer:layersByFile.get(fileProject)){
				//
				boolean b=false;
				//Add the vector layers that are Point type
				if(layer instanceof VectorLayer){
					// Must match the Point test in getVectorPointVisible, so that the getter
					// reports a layer this setter changes.
					b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==0);
				}
				//Vector layers can be Point, Line or Area type but SpatialPointLayer is always a Point type.
				if(layer instanceof SpatialPointLayer){b=true;}
				//
				if(b){layer.setVisible(visible2);}
			}
		}
	}

	/**
	 * Get whether the first Line vector layer is visible. 
	 * @return True if the first Line vector layer is visible.
	 */
	public boolean getVectorLineVisible(){
		//
		ArrayList<ViewLayer> vectorLayers=new ArrayList<ViewLayer>();
		//
		for(ViewLayer layer:getViewLayers()){
			boolean b=false;
			//Add the vector layers that are Line type
			if(layer instanceof VectorLayer){
				// Geometry code 1 is taken as Line. Any SpatialLineLayer counts as Line whatever
				// its code.
				b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==1);
			}
			//Vector layers can be Point, Line or Area type but SpatialLineLayer is always a Line type.
			if(layer instanceof SpatialLineLayer){b=true;}
			//
			if(b){vectorLayers.add((VectorLayer)layer);}
		}
		//
		if(vectorLayers.size()>0){
			//
			return (vectorLayers.get(0)).isVisible();
		}
		//No vector layers.
		return false;
	}

	/**
	 * Change Line vector layer visibility.
	 * @param visible True to set the Line vector layer visible.
	 */
	public void setVectorLineVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all Line vector layers in the resource.
			for(ViewLayer layer:layersByFile.get(fileProject)){
				//
				boolean b=false;
				//Add the vector layers that are Line type
				if(layer instanceof VectorLayer){
					// Must match the Line test in getVectorLineVisible.
					b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==1);
				}
				//Vector layers can be Point, Line or Area type but SpatialLineLayer is always a Line type.
				if(layer instanceof SpatialLineLayer){b=true;}
				//
				if(b){layer.setVisible(visible2);}
			}
		}
	}

	/**
	 * Get whether the first Area vector layer is visible. 
	 * @return True if the first Area vector layer is visible.
	 */
	public boolean getVectorAreaVisible(){
		//
		ArrayList<ViewLayer> vectorLayers=new ArrayList<ViewLayer>();
		//
		for(ViewLayer layer:getViewLayers()){
			boolean b=false;
			//Add the vector layers that are Area type
			if(layer instanceof VectorLayer){
				// Geometry code 2 is taken as Area. Any SpatialAreaLayer counts as Area whatever
				// its code.
				b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==2);
			}
			//Vector layers can be Point, Line or Area type but SpatialAreaLayer is always a Area type.
			if(layer instanceof SpatialAreaLayer){b=true;}
			//
			if(b){vectorLayers.add((VectorLayer)layer);}
		}
		//
		if(vectorLayers.size()>0){
			//
			return (vectorLayers.get(0)).isVisible();
		}
		//No vector layers.
		return false;
	}

	/**
	 * Change Area vector layer visibility.
	 * @param visible True to set the Area vector layer visible.
	 */
	public void setVectorAreaVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all Area vector layers in the resource.
			for(ViewLayer layer:layersByFile.get(fileProject)){
				//
				boolean b=false;
				//Add the vector layers that are Area type
				if(layer instanceof VectorLayer){
					// Must match the Area test in getVectorAreaVisible.
					b=(((VectorLayer)layer).getVectorDataModel().getModelDefinition().getSpatialGeometry()==2);
				}
				//Vector layers can be Point, Line or Area type but SpatialAreaLayer is always a Area type.
				if(layer instanceof SpatialAreaLayer){b=true;}
				//
				if(b){layer.setVisible(visible2);}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////4-MESH OPERATIONS (TRANSPARENCY, CLIPPING, VISIBILITY, ...)
	
	/**
	 * Change mesh transparency.
	 * @param transparency Transparency value in the range [0,1].
	 */
	@Override
	public void setMeshTransparency(double transparency){
		for(ViewLayer viewLayer:getViewLayers()){
			// Only C3DTilesLayer and GLTFLayer take mesh transparency. Other layer types are left
			// unchanged.
			if(viewLayer instanceof C3DTilesLayer){
				((C3DTilesLayer)viewLayer).setTransparency(transparency);
			}
			if(viewLayer instanceof GLTFLayer){
				((GLTFLayer)viewLayer).setTransparency(transparency);
			}
		}
	}
	
	/**
	 * Change mesh clip depth.
	 * @param clipDepth Clip depth or clip distance value (m, nominal).
	 */
	@Override
	public void setMeshClipDepth(double clipDepth){
		for(ViewLayer viewLayer:getViewLayers()){
			// Only C3DTilesLayer and GLTFLayer take the clip distance. Other layer types are left
			// unchanged.
			if(viewLayer instanceof C3DTilesLayer){
				((C3DTilesLayer)viewLayer).setClipDistance(clipDepth);
			}
			if(viewLayer instanceof GLTFLayer){
				((GLTFLayer)viewLayer).setClipDistance(clipDepth);
			}
		}
	}

	/**
	 * Get project group for the current resource/project.
	 * @return Project group or null if not a project group.
	 */
	private GenericProjectGroup getProjectGroup(){
		//Get as a project group, if it is.
		if(project instanceof GenericProjectGroup){
			// Group-level tag and time filtering in the set*Visible methods applies only when the
			// project is a GenericProjectGroup.
			return (GenericProjectGroup) project;
		}
		//Not a project group.
		return null;
	}
	
	/**
	 * Change mesh model visibility.
	 * @param visible True for visible.
	 */
	@Override
	public void setMeshVisible(boolean visible){
		//Affected by the tag and time filters.
		//
		GenericProjectGroup projectGroup=getProjectGroup();
		//
		for(GenericProject fileProject:layersByFile.keySet()){
			//Determine visible (check tag filtering).
			boolean visible2=visible;
			if(tagFilter!=null){
				if((projectGroup!=null)&&!tagFilterResourceGroupUseChildren){
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(),tagFilter);
				}
				else{
					visible2=visible&&M3DResourceUtil.getResourceTagVisibility(fileProject.getResource(),tagFilter);
				}
			}
			//Determine visible (check time filtering).
			if(timeFilter!=null){
				if((projectGroup!=null)&&!timeFilterResourceGroupUseChildren){
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(),timeFilter);
				}
				else{
					visible2=visible2&&M3DResourceUtil.getResourceTimeVisibility(fileProject.getResource(),timeFilter);
				}
			}
			//Apply to all meshes in the resource.
			for(ViewLayer viewLayer:layersByFile.get(fileProject)){
				// Meshes are recognised by resource name, the same test used when the layers were
				// created.
				if(MeshLayer.isMeshLayer(viewLayer.getResourceName())){
					(viewLayer).setVisible(visible2);
				}
			}
		}
	}
	
	/**
	 * Change mesh hide mesh state.
	 * @param hideMesh True for mesh to be hidden.
	 */
	@Override
	public void setMeshHideMesh(boolean hideMesh){
		for(ViewLayer viewLayer:getViewLayers()){
			// Both the name test and the class test must pass. A mesh-named layer of any other
			// class is left unchanged.
			if(MeshLayer.isMeshLayer(viewLayer.getResourceName())){
				if(viewLayer instanceof C3DTilesLayer){
					((C3DTilesLayer)viewLayer).setHideMesh(hideMesh);
				}
				if(viewLayer instanceof GLTFLayer){
					((GLTFLayer)viewLayer).setHideMesh(hideMesh);
				}
			}
		}
	}

}
