/*
 * Draws the objects of dataset models through a legend setup and reports how many objects were
 * drawn. renderModelIterator chooses a strategy: parallel tasks over the iterator's blocks,
 * parallel windows over one large model, or a sequential loop that calls renderModel for each
 * block. renderModel passes the whole index range to renderModelPart, which makes two passes over
 * the range: first the objects, then their layouts. Parallel tasks share one MInteger counter that
 * is read after TaskManager.run returns, and every path stops early when the render manager
 * reports an interruption.
 */
package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.tool.Platform;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.task.TaskManager;

import java.awt.print.PrinterGraphics;
import java.util.ArrayList;

/**
* Renders dataset objects
*
**/

public final class ObjectRenderer
{
	private ObjectRenderer()
	{
		// Purely static
	}
	
   	// ***************************************************************************
    // Public static methods
	
	/**
	 * Renders a part of the specified model.
	 * This method returns the number of rendered objects.
	 */
    public static int renderModelPart(
    		final RenderManager renderManager, final DataSet dataset, final Model model, 
    		final int firstIndex, final int length,
    		final LegendSetup legendSetup,
    		boolean renderObjects, boolean renderLayouts,
    		final CoordinateTransform ct, final ZModel zmdl,
    		final ViewGraphics vg)
        throws Exception
   {
    	// Layouts are switched off when the legend has no layout setups; if objects are also off,
    	// the method returns 0 before touching the model.
    	if (legendSetup.getLayoutSetupCount() == 0) {
    		renderLayouts = false;
    	}
    	if (renderObjects == false) {
	        if (renderLayouts == false) {
	        	// Nothing to render
	        	return 0;
	        }
    	}	
        ViewDefinition vd = renderManager.getViewDefinition();
        RenderOverlap ro = null;
        // The overlap helper is built only on the JVM platform and only for 2D views; in any other
        // case ro stays null.
        if (Platform.isJVM() && !vd.is3D()) {
        	ro = new RenderOverlap(renderManager, vd, null, dataset, model.getDefinition(), legendSetup);
        }
    	SpatialBounds vclip = vd.getClip();
    	int renderedObjectCount = 0;
    	// First pass: it draws the objects and is the only pass that adds to the returned count.
    	if (renderObjects == true) {
	    	for (int i=0; i<length; i++) {
	    		// Check the 'stop' request
	    		if (renderManager.isInterrupted()) {
	    			// An interruption returns the partial count of objects already drawn.
	    			return renderedObjectCount;
	    		}
				SpatialInformationObject isi;
				isi = model.getObject(firstIndex + i);
				// Objects with no spatial part are skipped and are not counted.
				if (isi.getSpatialObject() == null) {
					continue;
				}
	   			try {
		   			// Culling order: a 3D view tests visibility through the transform and Z model;
		   			// otherwise an explicit 2D clip tests bounds overlap; otherwise the overlap
		   			// helper is used if it was built; failing all of these, every object passes.
		   			if (vd.is3D()) {
						SpatialBounds objectSpatialBounds = isi.getSpatialObjectBounds();
						if (vd.isVisible(objectSpatialBounds, zmdl, ct) == false) {
							// Object is outside the clipping bounds
							continue;
						}
					} else if (vclip != null) {
						SpatialBounds b = isi.getSpatialObjectBounds();
						if (b.hasOverlap2D(vclip) == false) {
							// Object is outside the clipping bounds
							continue;
						}
	    			}
					else {
						if (ro != null) {
							if (ro.hasOverlap(isi) == false) {
								// Object is outside the overlap temporary view (2d only)
								continue;
							}
						}
					}
						
		   			legendSetup.renderSpatialObject(renderManager, dataset, model.getDefinition(), isi, zmdl, vg);
					// The count rises only after a render returns normally; an exception is logged
					// with the object and model ids, and the loop moves on to the next object.
					renderedObjectCount++;
	   			}
	   			catch (Exception ex) {
	   				Message.printError("ObjectRenderer", ex, "Error while rendering object " + isi.getObjectId()
					    	+ " of model " + model.getId());
				}
			}
		}
    	// Second pass: it draws the layouts of the same index range and leaves the count
    	// unchanged.
    	if (renderLayouts == false) {
	        return renderedObjectCount;
    	}
    	if (legendSetup.getLayoutSetupCount() == 0) {
    		return renderedObjectCount;
    	}
		// A positive layout clip distance adds a clip-sphere test for 3D views; 0 or less skips
		// that test.
		double r = legendSetup.getLayoutClipDistance();
	    for (int i=0; i<length; i++) {
    		// Check the 'stop' request
    		if (renderManager.isInterrupted()) {
    			return renderedObjectCount;
    		}
			SpatialInformationObject isi;
			isi = model.getObject(firstIndex + i);
			if (isi.getSpatialObject() == null) {
				continue;
			}
   			try {
	   			if (vd.is3D()) {
					SpatialBounds objectSpatialBounds = isi.getSpatialObjectBounds();
					if (vd.isVisible(objectSpatialBounds, zmdl, ct) == false) {
						// Object is outside the clipping bounds
						continue;
					}
					if (r > 0.0) {
						if (ViewDefinition.isVisibleClipSphere(vd, objectSpatialBounds, zmdl, ct, null, r) == false) {
							// Object is outside the clipping bounds
							continue;
						}
					}
				} else if (vclip != null) {
					SpatialBounds b = isi.getSpatialObjectBounds();
					if (b.hasOverlap2D(vclip) == false) {
						// Object is outside the clipping bounds
						continue;
					}
    			}
				else {
					if (ro != null) {
						if (ro.hasOverlap(isi) == false) {
							// Object is outside the overlap temporary view (2d only)
							continue;
						}
					}
				}

	   			// Layouts are culled with the same tests as objects, plus the sphere test, so an
	   			// object can be drawn while its layout is not.
	   			legendSetup.renderLayoutObjects(renderManager, dataset, model.getDefinition(), isi, zmdl, vg);
			}
			catch (Exception ex) {
   				Message.printError("ObjectRenderer", ex, "Error while rendering layout of object " + isi.getObjectId()
				    	+ " of model " + model.getId());
			}
		}
        // The count covers objects from the first pass only, never layouts.
        return renderedObjectCount;
   }

	/**
	 * Renders a whole model.
	 * This method returns the number of rendered objects.
	 */
	public static int renderModel(
			final RenderManager renderManager,
			final DataSet dataset,
			final Model model,
			final LegendSetup legendSetup,
			boolean renderObjects,
			boolean renderLayouts,
			final CoordinateTransform ct, final ZModel zmdl,
			final ViewGraphics vg)
		throws Exception
	{
    	if (legendSetup.getLayoutSetupCount() == 0) {
    		renderLayouts = false;
    	}
    	if (renderObjects == false) {
	        if (renderLayouts == false) {
	        	// Nothing to render
	        	return 0;
	        }
    	}	
		// Covers the whole model as the index range from 0 to getObjectCount.
		int objectCount = model.getObjectCount();
	    return renderModelPart(renderManager, dataset, model, 0, objectCount,
	    		legendSetup, renderObjects, renderLayouts, ct, zmdl, vg);
	}
	
	/**
	 * Renders the specified model iterator.
	 * This method returns the number of rendered objects.
	 */
    public static int renderModelIterator(
    		final RenderManager renderManager,
    		final DataSet dataset,
    		final ModelIterator iterator,
    		final LegendSetup legendSetup,
    		boolean renderObjects,
    		boolean renderLayouts,
    		final CoordinateTransform ct, final ZModel zmdl,
    		final ViewGraphics vg)
        throws Exception
   {
    	if (legendSetup.getLayoutSetupCount() == 0) {
    		renderLayouts = false;
    	}
		if (renderObjects == false) {
	        if (renderLayouts == false) {
	        	// Nothing to render
	        	return 0;
	        }
    	}	
        // Decide whether the objects may be rendered by several threads
        boolean isPrinterGraphics = false;
        // Printer graphics force the sequential path even when the iterator has several blocks.
        if (vg.peekGraphics2D() instanceof PrinterGraphics) {
            // No multi-threaded rendering with printer graphics.
            Message.print("ObjectRenderer",
            	"Disabling multi-threaded rendering to printer graphics '"
                + vg.getClass().getName() + "'");
            isPrinterGraphics = true;
        }
	    // With more than one block, the parallel thread count decides how many tasks are built,
	    // and each task receives the same iterator and the shared counter.
	    if (!isPrinterGraphics && iterator.getBlockCount() > 1) {
	        // Render the model iterator blocks in parallel
	        MInteger renderedObjectCount = new MInteger(0);
	        ArrayList tasks = new ArrayList();
			int ptc = TaskManager.getParallelThreadCount();
			for (int i=0; i<ptc; i++) {
			    RenderTask rtask = new RenderTask(renderManager,
		            dataset, iterator, legendSetup,
			    	renderObjects, renderLayouts,
					ct, zmdl, vg,
			    	renderedObjectCount);
			    tasks.add(rtask);
			}
			TaskManager.run("Rendering objects", tasks);
			return renderedObjectCount.get();
	    }
	    else if (!isPrinterGraphics 
        	&& iterator instanceof SingleModelIterator)
        {
	        // Split inside the model 
    		Model model = ((SingleModelIterator)iterator).getModel();
    		int objectCount = model.getObjectCount();
	    	// Splits into windows of one twentieth of the model: 5010 objects give windowLength
	    	// 250 and windowCount 4999... more exactly 5009/250+1 = 21, the last window starting
	    	// at 5000 with 10 objects. Windows are used only above 100 objects each, which takes
	    	// at least 2020 objects.
	    	int windowLength = objectCount / 20;
	    	int windowCount = (windowLength == 0 ?
	    			0 : (objectCount - 1)/windowLength + 1);
	    	if (windowLength > 100 && windowCount > 1) {
		        MInteger renderedObjectCount = new MInteger(0);
		        ArrayList tasks = new ArrayList();
		        for (int wi=0; wi<windowCount; wi++) {
		        	int firstIndex = wi * windowLength;
		        	// Only the last window can be shorter than windowLength, which keeps it inside
		        	// the model.
		        	int length = Math.min(windowLength, objectCount - firstIndex);
					RenderTask2 rtask = new RenderTask2(renderManager,
			            dataset, model, firstIndex, length, legendSetup,
				    	renderObjects, renderLayouts, ct, zmdl, vg,
				    	renderedObjectCount);
					tasks.add(rtask);
		        }
				TaskManager.run("Rendering objects", tasks);
				return renderedObjectCount.get();
			}
		}

		// Render the model iterator in a single thread
		int renderedObjectCount = 0;
        Model model;
        // Sequential fallback, also reached by a single model too small to split: each block is
        // rendered whole and the counts are summed.
        while ((model = iterator.nextBlock()) != null) {
        	renderedObjectCount +=  
        		renderModel(renderManager, dataset, model, legendSetup,
        			renderObjects, renderLayouts, ct, zmdl, vg);
        }
        return renderedObjectCount;
    }
}
