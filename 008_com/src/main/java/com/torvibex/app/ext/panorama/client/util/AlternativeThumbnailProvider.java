package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.client.MappingSidebar;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailUser;
import com.torvibex.app.ext.photolocator.thumb.ImageInfo;
import com.torvibex.app.ext.photolocator.thumb.ThumbnailUtil;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.task.TaskQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail provider with an in-memory cache, loading thumbnails in a
 * background task queue.
 */
public class AlternativeThumbnailProvider implements ThumbnailLoaderTask.CompletionListener, I_ThumbnailProvider {

    /** 
     * Owning MappingSidebar 
     */
    private MappingSidebar sidebar;
    /** 
     * Photo list 
     */
    private PhotoList<Photo> photoList;
    /** 
     * Cache lock 
     */
    private Object cacheLock;
    /** 
     * Thumbnail cache (Pair fname,ImageInfo) 
     */
    private List<Pair<String, ImageInfo>> cache;
    /** 
     * Maximal cache size 
     */
    private int maxCacheSize;
    /** 
     * Max thumb width 
     */
    private int maxThumbWidth;
    /** 
     * Max thumb height 
     */
    private int maxThumbHeight;
    /** 
     * Background thumbnail loading task queue
     */
    private TaskQueue taskQueue;

    /**
	 * Constructor
	 * @param sidebar 
	 **/
    public AlternativeThumbnailProvider(MappingSidebar sidebar) {

        this.cacheLock = new Object();
        this.sidebar = sidebar;
        // Fixed limits: up to about 150 cached thumbnails, each loaded at no more than 350x350
        // pixels.
        this.maxCacheSize = 150;
        this.maxThumbWidth = 350;
        this.maxThumbHeight = 350;
        // Entries are appended at the end and evicted from index 0, so the list is kept in
        // insertion order, oldest first.
        this.cache = new ArrayList<Pair<String, ImageInfo>>(maxCacheSize);
        this.taskQueue = new TaskQueue("Alternative thumbnail provider");
        Message.print("AlternativeThumbnailProvider", "Created " + "in-memory thumbnail cache (maxSize=" + maxCacheSize + ",maxWidth=" + maxThumbWidth + ",maxHeight=" + maxThumbHeight + ")");
    }

    /**
     * Returns the MappingSidebar
     * @return
     */
    public MappingSidebar getMappingSidebar() {
        return this.sidebar;
    }

    /**
     * Set the photolist
     * @param photoList
     */
    public void setPhotoList(PhotoList<Photo> photoList) {
        this.photoList = photoList;
    }

    /**
     * Get photolist
     * @return
     */
    public PhotoList<Photo> getPhotoList() {
        return this.photoList;
    }

    /**
     * Clear cache
     */
    public void clear() {
        synchronized (cacheLock) {
            this.cache.clear();
        }
    }

    /**
     * Locates the image information belonging to a particular unique reference.
     *
     * @param uniqueReference unique image reference
     */
    private ImageInfo findCachedInfo(String uniqueReference) {

        // The caller must hold cacheLock. This is a linear scan that returns the first entry whose
        // key equals the reference.
        for (Pair<String, ImageInfo> pair : this.cache) {
        	if ( pair.getElement0().equals(uniqueReference) ) {
                return pair.getElement1();     		
        	}
        }

        return null;
    }

	public ImageInfo getThumbnail(File photoImageFile, String uniqueThumbnailDimensions) {
		return null;
	}
	
    public void getThumbnailLater(File photoImageFile, String uniqueThumbnailDimensions, I_ThumbnailUser user) {
        // The cache key combines the file and the requested dimensions, so one file at two sizes
        // gives two entries.
        String uniqueReference = ThumbnailUtil.getUniqueReference(photoImageFile, uniqueThumbnailDimensions); 

        // Check if the result is available in the cache
        ImageInfo info = null;
        // Lookup and later insertion are separate locked sections. Two requests for the same key
        // can therefore both enqueue a task, and taskCompleted re-checks before inserting.
        synchronized (this.cacheLock) {
            info = this.findCachedInfo(uniqueReference);
        }

        if (info == null) {
            /* Request the thumb nail using a background task */
            try {
                // On a cache miss the user is answered later from taskCompleted, on the task
                // queue's thread.
                ThumbnailLoaderTask task = new ThumbnailLoaderTask(this, photoImageFile, uniqueThumbnailDimensions, user, this.maxThumbWidth, this.maxThumbHeight);
                task.setCompletionListener(this);
                this.taskQueue.add(task);
            } catch (Exception e) {
                Message.printError("AlternativeThumbnailProvider", e, "Error running thumbnail retrieval task.");
            }
        } else if (user != null) {
            // Inform the user now
            user.thumbnailFound(photoImageFile, info);
        }

    }
	
    public ImageInfo getThumbnailNow(File photoImageFile, String uniqueThumbnailDimensions) {
        return null;
    }

    /**
     * Clears the thumb nail for the given file and does NOT inform the active
     * listener.
     *
     * @param file file.
     */
    public void clear(File file, String uniqueThumbnailDimensions) {

    	String uniqueReference = ThumbnailUtil.getUniqueReference(file, uniqueThumbnailDimensions);
        synchronized (this.cacheLock) {
        	
            for (Pair<String, ImageInfo> pair : this.cache) {
            	if ( pair.getElement0().equals(uniqueReference) ) {
            		// The break right after remove is required. Continuing the for-each after
            		// removing from the ArrayList would throw ConcurrentModificationException.
            		this.cache.remove(pair);
            		break;
            	}
            }
            
        }
        
        // Logged whether or not a matching entry was found.
        Message.print("AlternativeThumbnailProvider", "Removed '" + uniqueReference + "'");
    }

    @Override
    public void taskCompleted(ThumbnailLoaderTask task) {

        I_ThumbnailUser user = task.getUser();

        if (task.isFailed()) {
            // Nothing is cached for a failed task, so a later request for the same file triggers a
            // new load.
            if (user != null) {
                // Inform the user that it won't get an answer
                user.thumbnailUnavailable(task.getFile());
            }
        } else {
            // Store the result in the cache
            ImageInfo info = new ImageInfo(task.getThumb(), task.getWidth(), task.getHeight(), task.getMetadata());
            String uniqueReference = ThumbnailUtil.getUniqueReference(task.getFile(), task.getUniqueValue());

            synchronized (this.cacheLock) {

                // Another task for the same key may already have stored a result; the first stored
                // result is kept.
                if (this.findCachedInfo(uniqueReference) == null) {

                    /* Clean up cache if necessary */
                	if ( this.cache.size() > this.maxCacheSize ) {
                		// The oldest entry is dropped only once the size exceeds maxCacheSize, so
                		// the list holds at most 151 entries.
                		this.cache.remove(0);
                	}
                	this.cache.add(new Pair<String,ImageInfo>(uniqueReference, info));
                }
            }

            // Inform the user
            if (user != null) {
                // Called after leaving the lock, so the user callback never runs while cacheLock
                // is held. The user gets this task's info even when an earlier entry for the key
                // was kept.
                user.thumbnailFound(task.getFile(), info);
            }
        }
        
    }

}
