/*
 * Persists bookmarks as XML files and answers lookups from two in-memory indexes. load clears and
 * rebuilds the indexes by scanning the directory, so lookups find nothing until it has run. add
 * generates a random publicId, validates the bookmark, writes its file and then indexes it. update
 * rewrites the file in place, and delete removes the file and its index entries. The id-based
 * EntityManager lookups return null; bookmarks are found only by publicId or by owner.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.bookmark.Bookmark;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stores each bookmark as directory/publication_<id>/user_<id or guest>/<publicId>.xml. It keeps
 * two indexes: file path by publicId, and publicIds by owner key, which is the two middle path
 * segments. Writers and the listing methods hold lock; findByPublicId reads the maps without it.
 */
public class BookmarkManager implements EntityManager<Bookmark> {

	/**
	 * Source of the random characters for generateBookmarkPublicId.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private MappingService3DM mappingService;
	
	private String directory;
	
	/**
	 * Paths added at runtime are absolute (from saveItem); paths found by load are directory plus
	 * relative segments.
	 */
	private Map<String,String> pathsByPublicId;
	/**
	 * Lists keep insertion order, and a key stays even after its list is emptied by delete.
	 */
	private Map<String,List<String>> publicIdsByOwnerKey;
	
	private Object lock;
	
	public BookmarkManager(MappingService3DM mappingService, String directory) {
		this.mappingService = mappingService;
		this.directory = directory;
		this.pathsByPublicId = new HashMap<String,String>();
		this.publicIdsByOwnerKey = new HashMap<String,List<String>>();
		this.lock = new Object();
	}

	@Override
	public String getEntityName() {
		return "bookmark";
	}

	@Override
	public Bookmark findById(Long id) {
		// NOT FOUND HERE, AS SHOULD BE SEARCHED IN PUBLIC ID
		return null;
	}

	/**
	 * Checks the index first, so an unknown id returns null without touching disk. A known id
	 * re-reads its file on every call.
	 */
	public Bookmark findByPublicId(String publicId) throws Exception {
		if (!pathsByPublicId.containsKey(publicId)) return null;
		Bookmark item = loadItem(publicId);
		return item;
	}

	public List<Bookmark> findByPublicationAndUserId(Long publicationId, Long userId) {
		if (publicationId == null) {
			throw new RuntimeException("Publication identifier should be defined.");
		}
		// A null userId maps to the guest folder, so passing null lists guest bookmarks.
		String ownerKey = buildOwnerKey(publicationId, userId);
		List<Bookmark> resultList = new ArrayList<Bookmark>();
		synchronized (lock) {
			List<String> publicIds = publicIdsByOwnerKey.get(ownerKey);
			if (publicIds != null) {
				for (String publicId : publicIds) {
					try {
						// A file that fails to load is logged and skipped, so the result can be
						// shorter than the index entry.
						resultList.add(loadItem(publicId));
					} catch (Exception e) {
						Message.print("BookmarkManager", "Error loading bookmark '" + publicId + "'.");
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Removes every owner folder belonging to the given user across all publications, deleting
	 * files and index entries before the folder. An exception inside one owner logs and moves on,
	 * which can leave that owner partly removed.
	 */
	public void removeUserBookmarks(User user) throws Exception {
		synchronized (lock) {
			Iterator<String> ownerKeys = publicIdsByOwnerKey.keySet().iterator();
			while (ownerKeys.hasNext()) {
				String ownerKey = ownerKeys.next();
				Long[] ids = parseOwnerKey(ownerKey);
				// Guest keys parse with a null user id and are never matched here; malformed keys
				// give null and are skipped.
				if (ids != null && ids[1] != null && Numbers.equalsLong(ids[1], user == null ? null : user.id)) {
					try {
						Message.print("BookmarkManager", "Deleting bookmarks for publication " + ids[0].toString());
						Iterator<String> publicIds = publicIdsByOwnerKey.get(ownerKey).iterator();
						while (publicIds.hasNext()) {
							String publicId = publicIds.next();
							// The file path is rebuilt from the loaded bookmark's publication,
							// user and publicId.
							deleteItem(findByPublicId(publicId));
							pathsByPublicId.remove(publicId);
							publicIds.remove();
						}
						// Removing through the iterators keeps the outer and inner iterations
						// valid while the maps shrink.
						ownerKeys.remove();
						FileSystem.deleteFile(directory + "/" + ownerKey);
					} catch (Exception e) {
						Message.printError("BookmarkManager", e, "Error removing bookmarks from " + ownerKey);
					}
				}
			}
		}
	}

	@Override
	public Bookmark findByProperty(String propertyName, String propertyValue, boolean isCaseSensitive) {
		return null;
	}

	@Override
	public Bookmark[] listByIds(Long[] ids) {
		// NOT USEFUL, AS FOUND HERE WITH THE PUBLIC ID
		return null;
	}

	@Override
	public Bookmark[] list() {
		List<Bookmark> resultList = new ArrayList<Bookmark>();
		synchronized (lock) {
			for (String publicId : pathsByPublicId.keySet()) {
				try {
					Bookmark model = findByPublicId(publicId);
					resultList.add(model);
				} catch (Exception e) {
					Message.printError("BookmarkManager", e, "Error loading bookmark with publicId '" + publicId + "'");
				}
			}
		}
		Bookmark[] list = new Bookmark[resultList.size()];
		return resultList.toArray(list);
	}
	
	private boolean isUniquePublicId(Bookmark item) {
		if (!pathsByPublicId.containsKey(item.publicId)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Bookmark add(Bookmark item) throws Exception {
		synchronized (lock) {
			// GENERATE UNIQUE PUBLIC ID
			for (int i=0; i<100; i++) {
				item.publicId = generateBookmarkPublicId();
				if (isUniquePublicId(item)) break;
			}
			// The id must be set first, because validateBookmark rejects a bookmark with a null
			// publicId.
			if (!isUniquePublicId(item)) {
				throw new RestException(400, "name_not_unique", "Failed to generate a unique bookmark publicId.");
			}
			// COMPLETE THE ITEM
			BookmarkManager.validateBookmark(item);
			// SAVE THE ITEM
			String filePath = saveItem(item);
			// MESSAGE
			Message.print("BookmarkManager", "Adding bookmark to " + filePath);
			// Computed after validation, which has replaced publication with an id-only copy; the
			// owner key uses only that id.
			String ownerKey = getOwnerKey(item);
			// CACHE PATH
			if (publicIdsByOwnerKey.get(ownerKey) == null) {
				publicIdsByOwnerKey.put(ownerKey, new ArrayList<String>());
			}
			publicIdsByOwnerKey.get(ownerKey).add(item.publicId);
			pathsByPublicId.put(item.publicId, filePath);
			return item;
		}
	}

	@Override
	public void update(Bookmark item) throws Exception {
		synchronized (lock) {
			// Unknown ids give 404. The stored copy is then loaded so that a changed publication
			// or owner is rejected with a 400.
			if (!pathsByPublicId.containsKey(item.publicId)) {
				throw new RestException(404, "not_found", "Bookmark " + item.toString() + " not found.");
			}
			// FINALLY CHECK STORED VERSION
			Bookmark dbItem = loadItem(item.publicId);
			if (!item.publication.id.equals(dbItem.publication.id)) {
				throw new RestException(400, "not_found", "Bookmark " + item.toString() + " publication cannot be changed.");
			}
			// Comparing owner keys means a move between two users, or between a user and guest, is
			// rejected.
			if (!Strings.equals(getOwnerKey(item), getOwnerKey(dbItem))) {
				throw new RestException(400, "not_found", "Bookmark " + item.toString() + " createdByUser cannot be changed.");
			}
			// VALIDATE
			BookmarkManager.validateBookmark(item);
			// SAVE THE ITEM
			saveItem(item);
		}
	}

	@Override
	public void delete(Bookmark item) throws Exception {
		synchronized (lock) {
			// An unknown publicId is ignored without error. The file path and owner key come from
			// the passed item.
			if (pathsByPublicId.containsKey(item.publicId)) {
				deleteItem(item);
				pathsByPublicId.remove(item.publicId);
				String ownerKey = getOwnerKey(item);
				if (publicIdsByOwnerKey.get(ownerKey) != null) {
					publicIdsByOwnerKey.get(ownerKey).remove(item.publicId);
				}
			}
		}
	}
	
	/**
	 * Rebuilds both indexes from the directory tree, accepting only publication_ folders, then
	 * user_ folders, then .xml files. The publicId is the file name without its extension.
	 */
	public void load() throws Exception {
		synchronized (lock) {
			// CLEAR ALL
			this.pathsByPublicId.clear();
			this.publicIdsByOwnerKey.clear();
			// FIRST LEVEL: PUBLICATION
			for (String name1 : FileSystem.listChildren(directory)) {
				name1 = Files.trimPath(name1);
				if (Strings.startsWith(name1, "publication_")) {
					// SECOND LEVEL: USER
					for (String name2 : FileSystem.listChildren(directory + "/" + name1)) {
						name2 = Files.trimPath(name2);
						if (Strings.startsWith(name2, "user_")) {
							// THIRD LEVEL: BOOKMARK FILE
							for (String name3 : FileSystem.listFiles(directory + "/" + name1 + "/" + name2)) {
								name3 = Files.trimPath(name3);
								if (Files.hasExtension(name3, "xml")) {
									// FILE PATH
									String filePath = directory + "/" + name1 + "/" + name2 + "/" + name3;
									// PUBLIC ID
									String publicId = Files.trimExtension(name3);
									// CACHE ENTRIES
									pathsByPublicId.put(publicId, filePath);
									// Built from the folder names, so it matches buildOwnerKey's
									// format, e.g. "publication_12/user_7".
									String ownerKey = name1 + "/" + name2;
									if (!publicIdsByOwnerKey.containsKey(ownerKey)) {
										publicIdsByOwnerKey.put(ownerKey, new ArrayList<String>());
									}
									publicIdsByOwnerKey.get(ownerKey).add(publicId);
								
								}
							}
						}
					}
				}
			}
			Message.print("BookmarkManager",  "Found " + pathsByPublicId.size() + " bookmarks.");
		}
	}
	
	public Bookmark loadItem(String publicId) throws Exception {
		String filePath = pathsByPublicId.get(publicId);
		Bookmark item = ModelUtil.readModelFromFile(Bookmark.class, filePath);
		return item;
	}
	
	/**
	 * The target path comes from the owner key and publicId, and an existing file at that path is
	 * overwritten. The absolute path is returned for the index.
	 */
	public String saveItem(Bookmark item) throws Exception {
		File file = new File(resolveFilePath(item));
		String path = file.getAbsolutePath();
		// The owner's folder (publication_N/user_M) is made with its first bookmark.
		file.getParentFile().mkdirs();
		ModelUtil.writeModelToFile(Bookmark.class, item, path);
		return path;
	}
	
	public void deleteItem(Bookmark item) throws Exception {
		File file = new File(resolveFilePath(item));
		String path = file.getAbsolutePath();
		FileSystem.deleteFile(path);
	}

	/**
	 * Draws 17 random characters and inserts "Bmk" after the tenth, giving 20 characters, e.g.
	 * "abcdefghij0123456" becomes "abcdefghijBmk0123456".
	 */
	public static String generateBookmarkPublicId() {
        String abc = "abcdefghijklmnopqrstuvwxyzABCDERFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String s = "";
        for (int i=0; i<17; i++) {
            int index = RANDOM.nextInt(abc.length());
            s += abc.charAt(index);
        }
        return s.substring(0, 10) + "Bmk" + s.substring(10);
	}
	
	/**
	 * Checks run in order and the first failure is thrown. After they pass, the publication is
	 * replaced by a cleared copy holding only its id, so saved files store no other publication
	 * data.
	 */
	private static void validateBookmark(Bookmark item) throws Exception {
		if (item.publication == null || item.publication.id == null) {
			throw new Exception("A bookmark should always reference a publication.");
		} else if (item.publicId == null) {
			throw new Exception("A bookmark should always have a publicId field.");
		} else if (item.workspace == null || item.workspace.configuration == null) {
			throw new Exception("A bookmark should always have a workspace configuration field.");
		}
		// Keep just the publication id
		Publication p = new Publication();
		p.clear();
		p.id = item.publication.id;
		item.publication = p;
	}
	
	private String resolveFilePath(Bookmark item) {
		return directory + "/" + getOwnerKey(item) + "/" + item.publicId + ".xml";
	}
	
	private String getOwnerKey(Bookmark item) {
		// The bookmark counts as a guest's when createdByUser is null or its id is null.
		Long u = item.createdByUser != null ? item.createdByUser.id : null;
		return buildOwnerKey(item.publication.id, u);
	}
	
	private static String buildOwnerKey(Long p, Long u) {
		// p=12 and u=7 give "publication_12/user_7"; p=12 and u=null give
		// "publication_12/user_guest". A null p throws NullPointerException.
		String value = u != null ? u.toString() : "guest";
		return "publication_" + p.toString() + "/user_" + value;
	}

	// Returns {publicationId, userId} (userId null for guests), or null if the key is malformed
	private static Long[] parseOwnerKey(String ownerKey) {
		// For "publication_12/user_7" the parts are "publication_12" and "user_7". Splitting the
		// first on "publication_" gives ["", "12"], so index 1 holds the number.
		String[] parts = Strings.split(ownerKey, "/");
		Strings.printArray(parts);
		if (parts.length != 2) return null;
		String[] publicationParts = parts[0].split(Pattern.quote("publication_"));
		Strings.printArray(publicationParts);
		Long publicationId = Long.parseLong(publicationParts[1]);
		Long userId = null;
		// parts[1] normally reads "user_guest" for guests, so the inner test on the suffix is the
		// one that leaves userId null. A non-numeric id makes parseLong throw
		// NumberFormatException.
		if (!Strings.equals(parts[1], "guest")) {
			String[] userParts = parts[1].split(Pattern.quote("user_"));
			if (!Strings.equals(userParts[1], "guest")) {
				userId = Long.parseLong(userParts[1]);
			}
		}
		return new Long[] {publicationId, userId};
	}
	
}
