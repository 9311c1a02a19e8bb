package com.torvibex.orbitx.publisher.service;

import com.torvibex.app.ext.oblique.util.CloudUploadObliqueProjectUtils;
import com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils;
import com.torvibex.app.ext.publisher.mapping.MergeMetaData;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.ResourceLink;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbitx.publisher.service.statistics.TagDetails;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manager class for {@link Resource}s.
 */
public class ResourceManager extends DefaultEntityManager<Resource> {

	private MappingService3DM mappingService;

    static {
        String[] groupExtensions = {"ogp", "omp"};
    }

	/**
	 * Create a new ResourceManager
	 * @param mappingService Current Mapping Service
	 * @param dataPath data path
	 */
	public ResourceManager(MappingService3DM mappingService, String dataPath) {
		super("resource",  Resource.class, dataPath);
		this.mappingService = mappingService;
	}

	@Override
	final boolean checkLoadedKey(DataKey key) throws Exception {
		// Always false for resources.
		return false;
	}

	/**
	 * Checks if resource confirms to a given filter (from database query)
	 * @param resource Resource to check
	 * @param filter Filter to check resource against
	 * @return True if the resource is filtered, else false
	 */
	protected static boolean isResourceFiltered(Resource resource, String filter) {
		//check non-symbol filters
		if (filter != null && Strings.startsWith(filter, "viewer_")) {
			// Filters starting with "viewer_" admit only ready resources; any other status is
			// rejected before the remaining checks.
			if (!Strings.equals(resource.status, "ready")) return false;
		}

		//check symbol filter
		boolean symbol = filter != null && filter.contains("symbol");
		// Symbol filters pass nothing but symbols, and every other filter, including null, rejects
		// symbols.
		if (symbol) {
			return Strings.equals(resource.type, "symbol");
		}
		else if (Strings.equals(resource.type, "symbol")) {
			return false;
		}

		//check other filters
		if (filter == null) return true;
		// Only the first branch whose phrase occurs in the filter applies. Each not(...) form must
		// stay ahead of its plain form, because "not(viewer_dems)" also contains "viewer_dems" and
		// would otherwise take the positive branch.
		if (filter.contains("ready,not(basemap)")) {
			if (resource.is_basemap == 0) return true;
			else return false;
		}
		else if (filter.contains("ready,basemap")) {
			if (resource.is_basemap == 1) return true;
			else return false;
		}
		else if (filter.contains("not(viewer_basemaps)")) {
			if (resource.is_basemap == 0) return true;
			else return false;
		}
		else if (filter.contains("viewer_basemaps")) {
			if (resource.is_basemap == 1) return true;
			else return false;
		}
		else if (filter.contains("not(viewer_dems)")) {
			if (resource.is_dem == 0) return true;
			else return false;
		}
		else if (filter.contains("viewer_dems")) {
			if (resource.is_dem == 1) return true;
			else return false;
		}
		else if (filter.contains("not(viewer_lrefs)")) {
			if (resource.is_lref == 0) return true;
			else return false;
		}
		else if (filter.contains("viewer_lrefs")) {
			if (resource.is_lref == 1) return true;
			else return false;
		}
		else if (filter.contains("not(viewer_resources)")) {
			// Inverse of viewer_resources: passes anything that is a DEM or a basemap.
			if (resource.is_dem == 0 && resource.is_basemap == 0) return false;
			else return true;
		}
		else if (filter.contains("viewer_resources")) {
			if (resource.is_dem == 0 && resource.is_basemap == 0) return true;
			else return false;
		}
		else if (filter.startsWith("or(id=")) {
			// The id must be followed by ',' or ')' so it cannot match as a prefix of a longer id.
			// With "or(id=3,id=12)", resource 3 and resource 12 pass and resource 1 fails.
			String idPhrase = "id=" + resource.id;
			if (filter.contains(idPhrase + ",")) return true;
			else if (filter.contains(idPhrase + ")")) return true;
			else return false;
		}
		else if (filter.equals("")) {
			return true;
		}
		else {
			// An unrecognised filter rejects every resource and logs a warning on each call.
			Message.printWarning("ResourceManager", "Unknown resource filter type '" + filter + "'");
			return false;
		}
	}

	/**
	 * Under a cloud login, each resource that has a cloud identifier gets it in place of its local
	 * id. Resources without one keep their local id.
	 */
	public Resource[] list(MappingSession3DM session) {
		Resource[] resources = super.list();

		//Map the list of resources to corresponding cloud IDs into the local ID field
		if (session.isCloudLogin()) {
			for (Resource resource : resources) {
				// check if this resource is uploaded on cloud and use ids accordingly
				Long cloudId = HybridResources.getInstance().getCloudIdentifier(resource, session.getCloudContext());
				if (cloudId == null) { continue; }
				resource.id = cloudId;
			}
		}

		return resources;
	}

	/**
	 * List all symbols
	 * @return Symbol resources
	 */
	public Resource[] listSymbols(MappingSession3DM session) {
		Resource[] resources = list(session);

		List<Resource> symbols = new ArrayList<>();
		for (Resource resource : resources) {
			if (Strings.equals(resource.type, "symbol")) {
				symbols.add(resource);
			}
		}

		return symbols.toArray(new Resource[0]);
	}

	/**
	 * Find an object by human readable key.If the user has logged in into their cloud account, the identifier
	 * of the Resource will be cloud based (mapping->webMapping)
	 * @param session activity session.
	 * @param id key value.
	 */
	public Resource findById(MappingSession3DM session, Long id) {
		// The lookup uses the local id; only the returned object carries the cloud id, when one
		// exists.
		Resource resource = super.findById(id);
		if (resource != null) {
			// check if this resource is uploaded on cloud and use ids accordingly
			Long cloudId = HybridResources.getInstance().getCloudIdentifier(resource, session.getCloudContext());
			if (cloudId != null) { resource.id = cloudId; }
		}
		return resource;
	}

	public Resource findByName(String name) {
		return super.findByProperty("name", name, false);
	}

	public Resource findByFile(String file) {
		return super.findByProperty("file", file, false);
	}

	/**
	 * Checks and updates the status of each resource to see if it's a valid file.
	 * @param resources Resources to update
	 * @param updateMetaData True if metadata should be updated from resource file, else false
	 */
	public void refreshAndUpdateResources(List<Resource> resources, boolean updateMetaData) {
		for (Resource resource : resources) {
			refreshAndUpdateResource(resource, updateMetaData);
		}
	}

	/**
	 * Checks and updates a resource to see if it's a valid file.
	 * @param resource Resource to update
	 * @param updateMetaData True if metadata should be updated from resource file, else false
	 */
	public void refreshAndUpdateResource(Resource resource, boolean updateMetaData) {
		try {
			// Groups skip the disk check and keep their stored status and size.
			if (!Resource.isGroup(resource)) {
				resource.status = FileSystem.exists(resource.file) ? "ready" : "missing";

                if (Strings.equals(resource.status, "ready")) {
                    resource.num_bytes = FileSystem.getFileLength(resource.file);
                }
			}

			// Metadata is refreshed only for ready resources, so a missing file keeps its old
			// metadata.
			if (Strings.equals(resource.status, "ready") && updateMetaData) {
				// Updating resource metadata if needed
				try {
                    final Resource res = resource;
                    final ResourceManager manager = this;

					// ensure metadata exists
                    if (res.resource_metadata == null) {
                        res.resource_metadata = new Properties();
                    }

					// remove obsolete metadata entries.
					final Pattern pPanorama = Pattern.compile("panorama[0-9]+_.*");
					final Pattern pPlanar = Pattern.compile("planar[0-9]+_.*");
					// stringPropertyNames() returns a snapshot set, so removing keys inside this
					// loop is allowed. Keys such as "panorama3_x" or "planar12_y" are dropped.
					for (String key : res.resource_metadata.stringPropertyNames()) {
						boolean rem = false;
						Matcher m = pPlanar.matcher(key);
						if (m.matches()) rem = true;

						m = pPanorama.matcher(key);
						if (m.matches()) rem = true;
						if (rem) {
							res.resource_metadata.remove(key);
							Message.print("ResourceManager", "Removed: " + key);
						}
					}

					// Update tags from the data set tags of the file
                    String tags = DataSetTags.getTags(res.file);
                    // Tags are replaced only when the file yields tags; otherwise the stored list
                    // stays as it is.
                    if (tags != null) {
                        res.tags = new ArrayList<>();
                        for (String tag : Strings.split(tags, ",;")) {
                            res.tags.add(tag);
                        }
                    }

                    //update symbol bytes
                    if (Strings.equals(res.type, "symbol")) {
                        res.num_bytes = FileSystem.getFileLength(res.file);
                        Message.print("ResourceManager", "resource num bytes - " + res.num_bytes.toString());
                    }

					// The name is lower-cased so the extension match ignores case, e.g. "SITE.OMR"
					// is handled as omr. Values read from the file overwrite keys of the same
					// name.
					if (Files.hasExtension(res.file.toLowerCase(), "omr")) {
						Properties omrMetaData = CloudUploadMappingRunUtils.getMetaData(res.file);
						for (String key : omrMetaData.stringPropertyNames()) {
							res.resource_metadata.setProperty(key, omrMetaData.getProperty(key));
						}
					} else if (Files.hasExtension(res.file.toLowerCase(), "oop")) {
						Properties oopMetaData = CloudUploadObliqueProjectUtils.getMetaData(res.file);
						for (String key : oopMetaData.stringPropertyNames()) {
							res.resource_metadata.setProperty(key, oopMetaData.getProperty(key));
						}
					} else if (Files.hasExtension(res.file.toLowerCase(), "omp")) {
						ArrayList<Resource> panoramas = new ArrayList<>();
						if (res.resource_links != null) {
							for (ResourceLink link : res.resource_links) {
								// Children are fetched in full because stored links hold only an
								// id (see checkItemConsistency).
								panoramas.add(manager.findById(link.child_resource.id));
							}
							// Without links no merge happens, and the group keeps the metadata
							// left after the cleanup above.
							MergeMetaData.mergeMetaData(res, panoramas, true, true);
						}
					} else if (Files.hasExtension(res.file.toLowerCase(), "ogp")) {
						ArrayList<Resource> obliqueResources = new ArrayList<>();
						if (res.resource_links != null) {
							for (ResourceLink link : res.resource_links) {
								obliqueResources.add(manager.findById(link.child_resource.id));
							}
							MergeMetaData.mergeMetaData(res, obliqueResources, true, true);
						}
					} else {
                        // The provider is loaded by class name at run time. If loading fails, the
                        // inner catch logs it and the refresh still completes.
                        Class c = Class.forName("com.torvibex.app.torvibex.util.CloudUploadReference");
                        MetaDataProvider p = (MetaDataProvider) c.newInstance();
						Properties metaData = p.getResourceMetaData(res.file, null);
						for (String key : metaData.stringPropertyNames()) {
							res.resource_metadata.setProperty(key, metaData.getProperty(key));
						}
					}
					Message.print("ResourceManager", "Metadata updated.");
				}
				catch (Exception e) {
					Message.printError("ResourceManager", e, "Error updating resource metadata of an existing file.");
				}
			}

			// This step is reached even when the metadata step failed. Errors anywhere in the
			// refresh are logged, never thrown.
			resource.refreshed_at = Resource.MYSQL_DATE_FORMAT.format(new Date());
			update(resource);
		}
		catch (Exception e) {
			Message.printError("ResourceManager", e, "Error while refreshing resource '" + resource.file + "'");
		}
	}

	/**
	 * Gets and removes all the resource links with resource as their child
	 * @param resource Resource whose parent links should be removed
	 * @throws Exception Exception raised during operation
	 */
	public synchronized void removeResourceLinks(Resource resource) throws Exception {
		//Search for corresponding links and remove
		Resource[] resources = super.list();
		// Parents are saved through super.update, so their modified_at is not touched. A parent is
		// saved once per removed link.
		for (Resource parent : resources) {
			if (parent.resource_links != null) {
				Iterator<ResourceLink> linkIter = parent.resource_links.iterator();
				while (linkIter.hasNext()) {
					ResourceLink link = linkIter.next();
					if (link.child_resource.id.equals(resource.id)) {
						linkIter.remove();
						super.update(parent);
					}
				}
			}
		}
	}

	/**
	 * Every save through this manager stamps modified_at, including refreshes and tag edits.
	 */
	@Override
	public synchronized void update(Resource entity) throws Exception {
		// set the modified date and save
		entity.modified_at = Resource.MYSQL_DATE_FORMAT.format(new Date());
		super.update(entity);
	}

	@Override
	public void checkItemConsistency(Resource resource) throws RestException {
		// Besides validating, this fills in defaults: a missing type comes from the file
		// extension, status becomes "ready" and storage_spaceId becomes 1.
		if (resource.file == null) {
			throw new RestException(400, "missing_property", "Field is required: 'file'");
		}
		String extension = Files.getExtension(resource.file);
		if (extension == null) {
			throw new RestException(400, "file_no_extension",
				"The provided file does not have an extension.");
		}

		//ensure other variables not null
		if (!Resource.isGroup(resource)) {
			if (resource.file != null && resource.type == null) {
				resource.type = FileSystem.getExtension(resource.file);
			}
		}

		if (!Resource.isGroup(resource) && resource.type == null) {
			throw new RestException(400, "missing_property", "Field is required: 'type'");
		}

		if (resource.status == null) {
			resource.status = "ready";
		}

		if (resource.storage_spaceId == null) {
			resource.storage_spaceId = 1L;
		}

		//Check child links
		if (resource.resource_links != null) {
			// Each linked child must already exist. The link then keeps a cleared Resource holding
			// only the id, so the full child is never stored inside the parent.
			for (ResourceLink link : resource.resource_links) {
				//Ensure no child link with null ids
				if (findById(link.child_resource.id) == null) {
					throw new RestException(400, "invalid_update_property",
							"Linked resource with id '" + link.child_resource.id + "' does not exist.");
				}

				//Add custom child object with limited params (i.e. just ID)
				Resource child = new Resource();
				child.clear();
				child.id = link.child_resource.id;
				link.child_resource = child;
			}
		}
	}

	/**
	 * Validates current resource data and saves resources that were changed.
	 */
	public void validateData() {
		mappingService.findEntityManager(User.class);

		Resource[] resources = list();
		for (Resource resource : resources) {
			boolean changed = false;

			// check group children properties
			if (Resource.isGroup(resource)) {
				// A group without group_child_type takes it, and its content type, from the first
				// linked child. If that child is gone or has no metadata, omp defaults to omr and
				// ogp to ovf.
				String childType = resource.resource_metadata.getProperty("group_child_type", null);
				if (childType == null) {
					Resource child = null;
					// This runs before dead links are pruned below, so a dead first link leads to
					// the defaults.
					if (resource.resource_links != null && resource.resource_links.size() > 0) {
						child = resource.resource_links.get(0).child_resource;
					}

					//Load full resource rather than just mini resource
					Resource fullChild = null;
					if (child != null) {
						fullChild = findById(child.id);
					}

					if (fullChild != null && fullChild.resource_metadata != null) {
						String typeValue = fullChild.type;
						String contentTypeValue = fullChild.resource_metadata != null ?
								fullChild.resource_metadata.getProperty("content_type") : null;

						if (typeValue != null) {
							resource.resource_metadata.setProperty("group_child_type", typeValue);
						}

						if (contentTypeValue != null) {
							resource.resource_metadata.setProperty("content_type", contentTypeValue);
							resource.resource_metadata.setProperty("group_child_content_type", contentTypeValue);
						} else {
							resource.resource_metadata.remove("content_type");
							resource.resource_metadata.remove("group_child_content_type");
						}
						changed = true;
					} else {
						//set default child types for panorama and oblique groups
						if (Strings.equals(resource.type, "omp")) {
							resource.resource_metadata.setProperty("group_child_type", "omr");
						}
						if (Strings.equals(resource.type, "ogp")) {
							resource.resource_metadata.setProperty("group_child_type", "ovf");
						}
						resource.resource_metadata.remove("content_type");
						resource.resource_metadata.remove("group_child_content_type");
						changed = true;
					}
				}
			}

			//Check for invalid child resources, remove if found any
			if (resource.resource_links != null) {
				// Links whose child no longer exists are dropped.
				Iterator<ResourceLink> linkIter = resource.resource_links.iterator();
				while (linkIter.hasNext()) {
					ResourceLink link = linkIter.next();
					Resource child = findById(link.child_resource.id);
					if (child == null) {
						changed = true;
						linkIter.remove();
					}
				}
			}

			// Only changed resources are saved. A failed save is logged and the remaining
			// resources are still processed.
			if (changed) {
				try {
					update(resource);
					Message.print("ResourceManager", "Updated resource '" + resource.name + "' after changes during data validation.");
				} catch (Exception e) {
					Message.printError("ResourceManager", e, "Error saving resource " + resource.name);
				}
			}
		}
	}

	/**
	 * Gets a list of all tags present in resources, except floor tags.
	 * @return List of all tags.
	 */
	public List<String> getAllTags() {
		// Duplicates are kept, so a tag on three resources appears three times. Any tag containing
		// "_floor_" is skipped.
		List<String> allTags = new ArrayList<>();

		for(Resource resource : list()){
			if (resource.tags != null && resource.tags.size() > 0) {
				for(String tag : resource.tags){
					if (!tag.contains("_floor_")) {
						allTags.add(tag);
					}
				}
			}
		}

		return allTags;
	}

	/**
	 * Gets all tags present in resources, except floor and building tags, and the details including the number
	 * of such resources, models and resource groups for each tag.
	 */
	public TreeMap<String, TagDetails> getAllTagDetails() {
		// The TreeMap keeps the tags sorted by name.
		TreeMap<String, TagDetails> tagDetails = new TreeMap<>();

		for(Resource resource : list()) {
			if (resource.tags != null && resource.tags.size() > 0) {
				Boolean isResource = false;
				Boolean isResourceGroup = false;
				Boolean isModel = false;

				// Each resource counts in exactly one bucket: a group, else a symbol as a model,
				// else a plain resource.
				if (Resource.isGroup(resource)) {
					isResourceGroup = true;
				} else if (Strings.areEqual(resource.type, "symbol")) {
					isModel = true;
				} else {
					isResource = true;
				}

				// Example: "roads" on two files and one group gives resources=2, resourceGroups=1,
				// models=0. A tag listed twice on one resource counts twice.
				for(String tag : resource.tags){
					if (!tag.contains("_floor_") && !tag.contains("_building_")) {
						if (tagDetails.containsKey(tag)) {
							if (isResource) {
								TagDetails newDetails = tagDetails.get(tag);
								newDetails.resources++;
							}
							if (isResourceGroup) {
								TagDetails newDetails = tagDetails.get(tag);
								newDetails.resourceGroups++;
							}
							if (isModel) {
								TagDetails newDetails = tagDetails.get(tag);
								newDetails.models++;
							}
						} else {
							TagDetails newDetails = new TagDetails(tag);
							if (isResource) {
								newDetails.resources = 1;
							}
							if (isResourceGroup) {
								newDetails.resourceGroups = 1;
							}
							if (isModel) {
								newDetails.models = 1;
							}
							tagDetails.put(tag, newDetails);
						}
					}
				}
			}
		}
		return tagDetails;
	}

	/**
	 * Updates all resources on replacing old value of a tag with a new value
	 * @param oldValue Old value of the tag
	 * @param newValue New value of the tag
	 */
	public void updateAllTags(String oldValue, String newValue) {

		synchronized(this)
		{

			Resource[] resources = list();
			for (Resource resource : resources) {
				try {
					int index;
					// update tags list.
					index = resource.tags.indexOf(oldValue);
					if (index != -1) {
						if (!Strings.areEqual(newValue, "")) {
							resource.tags.set(index, newValue);
						} else {
							resource.tags.remove(index);
						}
					}

					// Every resource is saved whether it changed or not, so all get a new
					// modified_at. A failure is logged and the loop continues.
					update(resource);
				} catch (Exception e) {
					Message.printError("ResourceManager", e, "Error updating resource " + resource.name);
				}
			}
		}
	}

	/**
	 * Counts the number of files that physically exist for all loaded resources.
	 * @return Number of resources referencing existing file
	 */
	public int countExisting() {
		int exists = 0;
		for (Resource resource : list()) {
			try {
				// A resource whose existence check fails is logged and not counted.
				if (FileSystem.exists(resource.file)) {
					exists ++;
				}
			}
			catch (Exception e) {
				Message.printError("ResourceManager", e, "Error checking if file exists : " + resource.file);
			}
		}
		return exists;
	}

	/**
	 * Checks if a resource can be created (due to existing one with same settings)
	 * @param candidate Candidate object to be checked
	 */
	public void checkResourceUniqueness(Resource candidate) throws Exception {
		String message = "Resource file + name already exists.";

		//check against resources with same file
		Resource same = findByFile(candidate.file);
		// Rejection needs both file and name to match. Each lookup returns a single match, so the
		// check is made from the file side and from the name side.
		if (same != null && Strings.equals(same.name, candidate.name)) {
			throw new Exception(message);
		}

		//check against resource with same name
		same = findByName(candidate.name);
		if (same != null && Strings.equals(same.file, candidate.file)) {
			throw new Exception(message);
		}
	}

}
