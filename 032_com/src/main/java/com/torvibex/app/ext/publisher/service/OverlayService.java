/*
 * Publishes panorama photo overlays as a read-only WFS 1.1.0 service with three operations:
 * GetCapabilities, DescribeFeatureType and GetFeature. doOperation dispatches each request by name
 * to the matching handler. Each handler finds the "OrbitServer" service in the container, opens a
 * dataset context for the caller's login and closes it when done. Every model definition of a
 * dataset is exposed as a feature type named dataset__model, and requests split that name back
 * into its two parts. GetFeature can parse an OGC filter (And, Or, Not, BBOX) into an
 * ObjectFilter, and uses the filter's envelopes to limit the area that is read.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.transform.FilteredModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.InvertFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.plugin.wfs.orbit.WFSServicesSetup;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class OverlayService extends AbstractService
{
	private final static String LOG_NAME = "OverlayService";
	
	/**
	 * Carries the feature type name, which must have the form escapedDataset__escapedModel that
	 * getCapabilities advertises.
	 */
	private final static ParameterDefinition typenameParameter = new ParameterDefinition("typename", false, "");
	
	private final static ParameterDefinition srsNameParameter = new ParameterDefinition("srsname", false, "");

	private final static ParameterDefinition filterParameter = new ParameterDefinition("filter", true, "");
	
	/**
	 * May be given several times; all its values are passed to openContext as the dataset masks
	 * for the capabilities listing.
	 */
	private final static ParameterDefinition datasetMaskParameter = new ParameterDefinition("datasetmask", true, null);

	/**
	 * Whole-world extent used in the capabilities for a dataset whose own bounds are invalid.
	 */
	private final static SpatialBounds wgs84Bounds = SpatialBounds.fromXY(-180, -90, 180, 90);
		
	/**
	 * Namespace of every advertised feature type; GetFeature also passes its namespace URI to
	 * build the feature collection.
	 */
	private final static QName serviceQName = new QName("https://www.acme-mapping.example/wfs", "orbit");
	
	public OverlayService(I_ServiceContainer services)
			throws Exception
	{
		super("Publisher", services);
	}
	
	@Override
	public final String getName()
	{
		return "OverlayService";
	}

	/**
	 * Matches the SERVICE query parameter without regard to case, so both "PanoramaOverlay" and
	 * "OverlayService" route here; a request without SERVICE is refused.
	 */
	@Override
	public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String targetName)
		throws Exception
	{
		final String service = query.getParameterValue(SERVICE);
		if (service == null) return false;
		if (service.equalsIgnoreCase("PanoramaOverlay")) return true;
		return service.equalsIgnoreCase(this.getName());
	}

	/**
	 * Builds the capabilities document with one feature type per model definition of every listed
	 * dataset, each with its bounds expressed in EPSG:4326.
	 */
	private Document getCapabilities(Login login, RequestHeaderReader header, HTTPQuery query)
		throws Exception
	{
		final WFSServicesSetup setup = new WFSServicesSetup();
		setup.setPost(false);
		setup.supportedVersions = new WSCVersion[] { WFSVersion.V110 };
		
		// Stays null when no datasetmask parameter is given, and that null is passed on as the
		// masks to openContext.
		String[] dataSetMasks = null;
		if (query.findParameter(datasetMaskParameter) != null)
		{
			dataSetMasks = query.getParameterValues(datasetMaskParameter);
		}
	
		final Document capDoc = WFSServices.createCapabilitiesDocument(WFSVersion.V110, OverlayService.serviceQName);
		final Element capsEl = capDoc.getDocumentElement();
		final String svcTitle = "Overlays";
		final String svcAbstract = "The vector overlays for the panorama photo images";
		final String[] keywords = new String[]
		{
			"panorama",
			"overlay"
		};
		final Properties extraElements = new Properties();
		WFSServices.addServiceIdentification(capsEl, WFSVersion.V110, svcTitle, svcAbstract, 
				keywords, extraElements);
		
		final Properties providerElements = new Properties();
		providerElements.setProperty("ProviderName", "Acme Mapping Services");
		providerElements.setProperty("ProviderSite", "https://www.acme-mapping.example/");
		WFSServices.addServiceProvider(capsEl, providerElements);
		
		WFSServices.addOperationsMetadata(capsEl, header, query, null, WFSVersion.V110, setup,
			new WSCVersion[] { GMLVersion.V212 }, false);
		
		final String[] spatialConstraints = new String[] { "bbox" };
		final String[] logicalConstraints = new String[] { "and", "or", "not" }; 
		// Only bbox and the and/or/not logical operators are advertised, which are the element
		// types parseFilter accepts.
		WFSServices.addFilterCapabilities110(capsEl, new String[] { }, spatialConstraints, 
			logicalConstraints, new String[] { }, true);
		
		final Element ftlstEl = WFSServices.addFeatureTypeList(WFSVersion.V110, capsEl);
		// Target CRS code: dataset bounds are transformed into it and each feature type advertises
		// it as "EPSG:4326".
		final String sourceCRS = "4326";
		
		final IOrbitServer dsService = (IOrbitServer) this.getServiceContainer().find("OrbitServer");
		if (dsService == null) throw new RuntimeException(LOG_NAME + " : Unable to find the EOS " +
				"service 'OrbitServer'");
		
		final DataSetGroup dsg = dsService.openContext(login.getLoginId(), dataSetMasks, 
			false, "Panorama WFS Overlays");
		// The finally block closes the context even when listing the datasets throws.
		try
		{
			final DataSet[] dss = dsg.listDataSets();
		
			for (DataSet ds : dss)
			{
				try
				{
					final String srcCRS = ds.getDataSetDescription().getCRS();
					// A dataset without a CRS cannot have its bounds transformed, so it is left
					// out of the feature type list.
					if (srcCRS == null)
					{
						Message.print(LOG_NAME, "Dataset '" + ds.getDataSetName() + "' has no CRS");
						continue;
					}

					final SpatialBounds dsNativeBounds = ds.getBounds();
					final SpatialBounds dsBounds;
					// For invalid bounds the whole-world extent is advertised instead of
					// attempting a transform.
					if (dsNativeBounds.isInvalid())
					{
						dsBounds = OverlayService.wgs84Bounds;
						Message.print(LOG_NAME, "Dataset '" + ds.getDataSetName() + "' has no valid " + 
								"bounds, using wgs84 extent as bounds.");
					}
					else
					{
						dsBounds = dsNativeBounds.copy();
						dsBounds.transform(new CRSTransform(srcCRS, sourceCRS), false);
					}

					for (ModelDefinition md : ds.getModelDefinitions())
					{
						// For example, dataset "photos" with model "poles" gives the element name
						// "photos__poles" (after escaping each part); getFeatures and
						// DescribeFeatureType split the name at the first "__".
						final String eltName = WFSServices.escapeElementName(ds.getDataSetName()) + 
								"__" + WFSServices.escapeElementName(md.getName());
						final String eltTitle = ds.getDataSetDescription().getUserName() + 
								" / " + md.getUserName();

						final String defaultCRS = "EPSG:" + sourceCRS;
						final String[] altCRS = new String[] { };
						Message.print(LOG_NAME, "Adding feature '" + eltName + "' (source CRS " + 
								srcCRS + ")");
					
						WFSServices.addFeatureType(WFSVersion.V110, ftlstEl, OverlayService.serviceQName, 
								eltName, eltTitle, defaultCRS, altCRS, dsBounds);
					}
				}
				catch (Exception ex) { Message.printError(LOG_NAME, ex, "Error describing dataset '" + ds.getDataSetName() + "'."); }
			}
		}
		finally
		{
			dsService.closeContext(login.getLoginId(), dsg);
		}

		return capDoc;
	}

	/**
	 * Returns the first definition whose hasName matches, or null when none match; a null array
	 * counts as empty.
	 */
	private static ModelDefinition findModelDefinition(ModelDefinition[] mds, String name)
	{
		final int count = mds == null ? 0 : mds.length;
		for (int i=0; i<count; i++)
		{
			if (mds[i].hasName(name)) return mds[i];
		}
		return null;
	}
	
	/**
	 * Reads the first two space-separated numbers as x and y, so "10.5 20.25" yields (10.5,
	 * 20.25); any further tokens and the is3d flag have no effect on the result.
	 */
	private static Coordinate parseCoordinate(String text, boolean is3d)
	{
		final String[] p = text.split(" ");
		final double x = Double.parseDouble(p[0]);
		final double y = Double.parseDouble(p[1]);
		return new Coord2dDouble(x, y);
	}
		
	/**
	 * Searches the element and all its descendants, at any depth, for a "not" element, ignoring
	 * prefix and case.
	 */
	private static boolean containsNot(Element filterElt)
	{
		if (XMLUtil.stripPrefix(filterElt.getNodeName()).equalsIgnoreCase("not")) return true;
		for (Element childEl : XMLUtil.getAllChildren(filterElt))
		{
			if (OverlayService.containsNot(childEl)) return true;
		}
		return false;
	}
	
	/**
	 * Recursively turns a filter element into an ObjectFilter; unknown or empty elements set the
	 * shared isError flag and return null. Every BBOX corner is also added to bbox, and envelopes
	 * are converted into resultCRS when both CRSs are known and differ.
	 */
	public static ObjectFilter parseFilter(Object txManager, DataSet ds, Element filterElt,
		MBoolean isError, SpatialBounds bbox, String resultCRS, String defCRS)
	{
		final String filterType = XMLUtil.stripPrefix(filterElt.getNodeName());
		
		// <And>
		if (filterType.equalsIgnoreCase("and"))
		{
			final Element[] els = XMLUtil.getAllChildren(filterElt);
			if (els.length == 0)
			{
				isError.set(true);
				Message.printError(LOG_NAME, "'And' filter has no children.");
				return null;
			}
			final ObjectFilter[] chFilters = new ObjectFilter[els.length];
			for (int i=0; i<chFilters.length; i++)
			{
				// All children share one isError flag and every child is parsed even after an
				// earlier one fails; the check after the loop then turns any failure into null.
				chFilters[i] = OverlayService.parseFilter(txManager, ds, els[i], isError, bbox, resultCRS, defCRS);
			}
			if (isError.get()) return null;
			
			// An And or Or with a single child returns that child's filter directly, without a
			// combined filter around it.
			if (chFilters.length == 1) return chFilters[0];
			// 1 = and
			return new CombinedObjectFilter(1, chFilters);
		}
		
		// <Or>
		if (filterType.equalsIgnoreCase("or"))
		{
			final Element[] els = XMLUtil.getAllChildren(filterElt);
			if (els.length == 0)
			{
				isError.set(true);
				Message.printError(LOG_NAME, "'Or' filter has no children.");
				return null;
			}
			final ObjectFilter[] chFilters = new ObjectFilter[els.length];
			for (int i=0; i<chFilters.length; i++)
			{
				chFilters[i] = OverlayService.parseFilter(txManager, ds, els[i], isError, bbox, resultCRS, defCRS);
			}
			if (isError.get()) return null;
			
			if (chFilters.length == 1) return chFilters[0];
			// 2 = or
			return new CombinedObjectFilter(2, chFilters);
		}

		// <Not>
		if (filterType.equalsIgnoreCase("not"))
		{
			final Element[] els = XMLUtil.getAllChildren(filterElt);
			if (els.length == 0)
			{
				isError.set(true);
				Message.printError(LOG_NAME, "'Not' filter has no children.");
				return null;
			}
			// Only the first child is negated; any further children of a Not are ignored.
			final Element childEl = els[0];
			final ObjectFilter chFilter = OverlayService.parseFilter(txManager, ds, childEl, isError, bbox, resultCRS, defCRS);
			if (isError.get()) return null;
			
			return new InvertFilter(chFilter);
		}

		// <BBOX>
		if (filterType.equalsIgnoreCase("bbox"))
		{
			final Element envEl = XMLUtil.getChild(filterElt, "Envelope");

			final String srsName = XMLUtil.getAttribute(envEl, "srsName", null);
			// An envelope without srsName is taken to be in defCRS.
			final String envCRS = srsName == null ? defCRS : CRSUtil.parseOrbitCRS(srsName);
			final Coordinate p1 = OverlayService.parseCoordinate(XMLUtil.getChildValue(envEl, "lowerCorner"), false);
			final Coordinate p2 = OverlayService.parseCoordinate(XMLUtil.getChildValue(envEl, "upperCorner"), false);
			if (resultCRS != null && envCRS != null && !resultCRS.equals(envCRS))
			{
				// An impossible conversion throws instead of setting isError, so it leaves
				// getFeatures as an exception rather than a 400 response.
				if (!Transform.canTransform(envCRS, resultCRS))
				{
					throw new RuntimeException("Filer parsing failed because envelope CRS '" +
							envCRS + "' cannot be converted to '" + resultCRS + "'.");
				}

				try
				{
					// Each call writes the converted point back into the same Coordinate, so p1
					// and p2 hold resultCRS values from here on.
					Transform.transform(envCRS, p1, resultCRS, p1);
					Transform.transform(envCRS, p2, resultCRS, p2);
				}
				catch (Exception ex)
				{
					Message.printError(LOG_NAME, ex, "Unexpected error occurred while transforming " +
							"from CRS '" + envCRS + "' to CRS '" + resultCRS + "'.");
					throw new RuntimeException("Unexpected error occurred while transforming " +
							"from CRS '" + envCRS + "' to CRS '" + resultCRS + "'.");
				}
			}
			// Each envelope adds its corners to the shared bounds, so two BBOX children of an And
			// or Or leave bbox enclosing both envelopes.
			bbox.addCoordinate(p1);
			bbox.addCoordinate(p2);

			// The lower corner gives the minimum and the upper corner the maximum of the area.
			return new AreaFilter(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		
		Message.printError(LOG_NAME, "Unknown filter type '" + filterType + "'");
		isError.set(true);
		return null;
	}
	
	/**
	 * Answers GetFeature with a feature collection document, or with an ErrorResponse for a
	 * missing or malformed type name, an unknown model or a bad filter.
	 */
	private Object getFeatures(Login login, HTTPQuery query)
		throws Exception
	{
		final String typeName = query.getParameterValue(OverlayService.typenameParameter);
		if (typeName == null)
		{
			return new ErrorResponse(400, "missing_parameter", "Missing parameter '" + 
					OverlayService.typenameParameter.getName() + "' in request " + query);
		}

		String reqCRSText = query.getParameterValue(OverlayService.srsNameParameter);
		// An empty srsname counts the same as a missing one, so the dataset CRS is used.
		if (reqCRSText != null && reqCRSText.length() == 0) reqCRSText = null;
		
		final String reqCRS = CRSUtil.parseOrbitCRS(reqCRSText);
		
		Message.print(LOG_NAME, "Getting features '" + typeName + "'");

		// Splits at the first "__", for example "photos__poles" gives dataset "photos" and model
		// "poles"; a name without "__" is rejected with 400.
		final int sepPos = typeName.indexOf("__");
		if (sepPos < 0)
		{
			return new ErrorResponse(400, "invalid_parameter", "Parameter '" + 
					OverlayService.typenameParameter.getName() + "' is not a valid feature type name.");
		}
		final String dsName = WFSServices.unescapeElementName(typeName.substring(0, sepPos));
		final String mdName = WFSServices.unescapeElementName(typeName.substring(sepPos + 2));
		
		final IOrbitServer dsService = (IOrbitServer) this.getServiceContainer().find("OrbitServer");
		if (dsService == null) throw new RuntimeException(LOG_NAME + " : Unable to find the EOS " +
				"service 'OrbitServer'");
		
		final DataSetGroup dsg = dsService.openContext(login.getLoginId(), new String[] { dsName }, 
			true, "Panorama WFS Overlay");
		try
		{
			final DataSet ds = dsg.getDataSet(dsName);
			final String dsCRS = ds.getDataSetDescription().getCRS();
		
			final String resultCRS = reqCRS == null ? dsCRS : reqCRS;
			final CRSTransform dsTrans;
			// When the CRSs are equal, ignoring case, or no CRS is known, objects are emitted without
			// any transform.
			if (resultCRS == null || resultCRS.equalsIgnoreCase(dsCRS))
			{
				dsTrans = null;
			}
			else
			{
				dsTrans = new CRSTransform(dsCRS, resultCRS);
			}
			Message.print(LOG_NAME, "The dataset CRS is '" + dsCRS + "', the target CRS is '" + resultCRS + "'");
		
			final ModelDefinition[] mds = ds.getModelDefinitions();
			final ModelDefinition md = OverlayService.findModelDefinition(mds, mdName);
			if (md == null)
			{
				return new ErrorResponse(404, "not_found", "Feature type '" + 
						typeName + "' not found");
			}
		
			// Only the first attribute set of the model is read; without one, objects are emitted
			// with no attributes.
			final AttributeSetDefinition asd;
			if (md.getAttributeSetCount() > 0)
			{
				asd = md.getAttributeSet(0);
			}
			else
			{
				asd = null;
			}
		
			final SpatialBounds resultBounds = new SpatialBounds();
			ObjectFilter filter = null;
		
			String filterText = query.getParameterValue(OverlayService.filterParameter);
			if (filterText != null && filterText.length() == 0) filterText = null;
			if (filterText != null)
			{
				Message.print(LOG_NAME, "Parsing feature filter '" + filterText + "'");

				final Document filterDoc = XMLUtil.readDocumentText(filterText);
				final Element rootEl = filterDoc.getDocumentElement();
				// The filter must be an XML document whose root has exactly one child element, for
				// example a Filter root holding one BBOX; zero or several children are both
				// rejected.
				final Element[] fels = XMLUtil.getAllChildren(rootEl);
			
				if (fels.length != 1)
				{
					return new ErrorResponse(400, "invalid_parameter", 
							"Parameter '" + OverlayService.filterParameter.getName() + "' contains no " + 
							"filter elements.");
				}
			
				final MBoolean isError = new MBoolean(false);
				final ArrayList<Object> foundRefs = new ArrayList<>();
			
				// The dataset CRS is passed as the conversion target and the requested CRS as the
				// default for envelopes, so resultBounds ends up in the dataset CRS that the
				// ViewDefinition below expects.
				filter = OverlayService.parseFilter(null, ds, fels[0], isError, resultBounds, dsCRS, resultCRS);
				if (isError.get())
				{
					return new ErrorResponse(400, "invalid_parameter", 
							"Parameter '" + OverlayService.filterParameter.getName() + "' failed to be parsed.");
				}
				// Bounds from a filter with 'not' do not enclose its selection, so they are not used.
				if (OverlayService.containsNot(fels[0])) resultBounds.clear();
			}

			final List<SpatialInformationObject> objects = new ArrayList<>();
			final List<AttributeSet> attList = new ArrayList<>();
		
			Message.print(LOG_NAME, "Reading photo positions (bbox " + resultBounds + ")");
			// Without a filter, resultBounds is still the freshly constructed SpatialBounds when
			// it reaches the view definition.
			final ViewDefinition vd = ViewDefinition.createForBounds(resultBounds, dsCRS);
		
			ModelIterator mi = ds.getModel(md.getId(), vd, true, true, null);
			if (filter != null)
			{
				// The bounds only limit the read area, so the parsed filter is still applied to
				// every object, which matters for Or branches and for Not.
				mi = new FilteredModel(ds, mi, filter);
			}
			try
			{
				Model model;
				while ((model = mi.nextBlock()) != null)
				{
					// The attribute set is read before any transform, while object is still the
					// instance the model returned.
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);
				
						final AttributeSet as;
						if (asd == null)
						{
							as = null;
						}
						else
						{
							as = object.getAttributeSet(ds, md, asd);
						}
				
						if (dsTrans != null)
						{
							// The transform is applied to the result of copySpatial rather than to
							// the object returned by the model.
							object = object.copySpatial();
							object.transform(dsTrans, false);
						}
					
						objects.add(object);
				
						// When asd is null, attArray stays empty regardless of how many objects
						// are found.
						if (as != null) attList.add(as);
					}
				}
			}
			finally
			{
				// Closes the outer iterator, which is the FilteredModel when a filter was given.
				mi.close();
			}
			Message.print(LOG_NAME, "Found " + objects.size() + " features");

			final SpatialInformationObject[] objectArray = objects.toArray(new SpatialInformationObject[0]);
			final AttributeSet[] attArray = attList.toArray(new AttributeSet[0]);
		
			final boolean isZUsed = md.getCoordinateModel().hasComponent("Z");
			final CRSPreferences namePrefs = new CRSPreferences(null);
		
			final String wfsPrefix = OverlayService.serviceQName.getNamespaceURI();
			final String gmlPrefix = "orbit";
			final Document featTypeDoc = WFSServices.createFeatureCollectionDocument(wfsPrefix, gmlPrefix, 
				typeName, WFSVersion.V110, GMLVersion.V212, md, asd, objectArray, attArray, resultCRS, namePrefs);
		
			return featTypeDoc;
		}
		finally
		{
			// Every return, and every exception, closes the context.
			dsService.closeContext(login.getLoginId(), dsg);
		}
	}

	/**
	 * No operation of this service requires a license.
	 */
	@Override
	public final boolean isRequestRequiresLicense(String operation)
	{
		return false;
	}
	
	/**
	 * Dispatches on the operation name without regard to case; a name that is not one of the three
	 * operations returns null.
	 */
	@Override
	protected final Object doOperation(String name, Login login, ServiceUser user, RequestHeaderReader requestHeader, 
		HTTPQuery query, InputStream contentStream)
				throws Exception
	{
		Message.print(LOG_NAME, "Running request '" + name + "'");
		
		if (name.equalsIgnoreCase("GetCapabilities"))
		{
			return this.getCapabilities(login, requestHeader, query);
		}
	
		if (name.equalsIgnoreCase("DescribeFeatureType"))
		{
			final HTTPQuery fquery = query;
			final Login flogin = login;
			final OverlayService fservice = this;
			
			final String typeName = fquery.getParameterValue(OverlayService.typenameParameter);
			if (typeName == null)
			{
				return new ErrorResponse(400, "missing_parameter", "Missing parameter '" + 
						OverlayService.typenameParameter.getName() + "' in request " + fquery);
			}
	
			// Type names are split exactly as in getFeatures, at the first "__".
			final int sepPos = typeName.indexOf("__");
			if (sepPos < 0)
			{
				return new ErrorResponse(400, "invalid_parameter", "Parameter '" + 
						OverlayService.typenameParameter.getName() + "' is not a valid feature type name.");
			}
			final String dsName = WFSServices.unescapeElementName(typeName.substring(0, sepPos));
			final String mdName = WFSServices.unescapeElementName(typeName.substring(sepPos + 2));
			
			Document ftDoc = null;
			final IOrbitServer dsService = (IOrbitServer) fservice.getServiceContainer().find("OrbitServer");
			if (dsService == null) throw new RuntimeException(LOG_NAME + " : Unable to find the EOS " +
					"service 'OrbitServer'");
			final DataSetGroup dsg = dsService.openContext(flogin.getLoginId(), new String[] { dsName }, 
				true, "Panorama WFS Overlay");
			final DataSet ds = dsg.getDataSet(dsName);
			final ModelDefinition[] mds = ds.getModelDefinitions();
			// When the model is not found, ftDoc stays null and the 404 below is returned after
			// the context is closed.
			final ModelDefinition md = OverlayService.findModelDefinition(mds, mdName);
			if (md != null)
			{
				// As in GetFeature, only the first attribute set is described.
				final AttributeSetDefinition asd;
				if (md.getAttributeSetCount() > 0)
				{
					asd = md.getAttributeSet(0);
				}
				else
				{
					asd = null;
				}
				
				ftDoc = WFSServices.createFeatureDescriptionDocument(OverlayService.serviceQName);
				WFSServices.addFeatureDescription(ftDoc, OverlayService.serviceQName, 
						typeName, md.getSpatialObjectType(), asd);
			}
			dsService.closeContext(flogin.getLoginId(), dsg);
			
			if (ftDoc == null)
			{
				return new ErrorResponse(404, "not_found", 
						"Feature type '" + typeName + "' not found.");
			}
			return ftDoc;
		}
		
		if (name.equalsIgnoreCase("GetFeature"))
		{
			return this.getFeatures(login, query);
		}
				
		return null;
	}
}
