package com.torvibex.app.ext.photolocator.thumb;

import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.task.TaskQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Almost trivial implementation of an in-memory cache for storing image thumbnails. To make thing a little
 * more efficient, it stores a reference to the file in association to its thumbnail. Using this it
 * is possible to cache the image thumbnails to avoid retrieving or generating them more than once. The only
 * issue is to make sure that this full ThumbnailProvider object is consistently
 * passed around to all objects in your application.
 */
public class DefaultThumbnailProvider implements I_ThumbnailProvider, ThumbnailLoaderTask.CompletionListener {

    /**
     * The default maximum number of thumbnails that will be maintained in memory.
     */
    public static final int DEFAULT_MAX_CACHE_SIZE = 150;

    /**
     * The default maximum pixel width of the thumbnails.
     */
    public static final int DEFAULT_MAX_THUMB_WIDTH = 350;

    /**
     * The default maximum pixel height of the thumbnails.
     */
    public static final int DEFAULT_MAX_THUMB_HEIGHT = 350;

    /**
     * Synch lock.
     */
    private Object lock = new Object();

    /**
     * The cached thumbnails, keyed by their unique reference, oldest first.
     */
    private List<Pair<String, ImageInfo>> cache;

    /**
     * The maximum number of thumbnails that will be stored in memory.
     */
    private int maxCacheSize;

    /**
     * The maximum pixel width of the thumbnails.
     */
    private int maxThumbWidth;

    /**
     * The maximum pixel height of the thumbnails.
     */
    private int maxThumbHeight;

    /**
     * The task queue used to manage the thumbnail retrieval tasks so that multithreaded running can be managed
     * effectively.
     */
    private TaskQueue taskQueue;

    /**
     * Creates a new thumbnail provider with the default cache size and thumb sizes.
     */
    public DefaultThumbnailProvider() {
        this(DEFAULT_MAX_CACHE_SIZE, DEFAULT_MAX_THUMB_WIDTH, DEFAULT_MAX_THUMB_HEIGHT);
    }


    /**
     * Creates a new thumbnail provider with a simple in-memory image cache.
     *
     * @param cacheSize The maximum number of thumbnails that will be maintained in memory.
     * @param width     The maximum pixel width of the thumbnails.
     * @param height    The maximum pixel height of the thumbnails.
     */
    public DefaultThumbnailProvider(int cacheSize, int width, int height) {
        maxCacheSize = cacheSize;
        maxThumbWidth = width;
        maxThumbHeight = height;
        // Initial capacity matches the size limit; a negative cacheSize makes the ArrayList
        // constructor throw IllegalArgumentException.
        cache = new ArrayList<Pair<String, ImageInfo>>(maxCacheSize);
        taskQueue = new TaskQueue("Default thumbnail provider");
        Message.print(DefaultThumbnailProvider.class.getSimpleName(), "Created in-memory thumbnail cache (" + "maxSize=" + maxCacheSize + "," + "maxWidth=" + maxThumbWidth + "," + "maxHeight=" + maxThumbHeight + ")");
        return;
    }


    /**
     * Clears any cached images.
     */
    public void clear() {
        // Every access to the cache list goes through this lock because ArrayList is not thread
        // safe and callers arrive from worker threads and the event dispatch thread.
        synchronized (lock) {
            cache.clear();
        }
        return;
    }


    /**
     * Returns the thumbnail for the given file, generating it in the current thread while holding the cache lock
     * if it is not cached yet.
     *
     * @param file      The file we want the thumbnail for.
     * @param photoPath The unique photo reference, by default the path of the photograph.
     * @return The thumbnail information.
     */
    public ImageInfo getThumbnail(File file, String photoPath) {
        ImageInfo image;
        String uniqueRef = ThumbnailUtil.getUniqueReference(file, photoPath);
        // Generation happens inside the lock, so concurrent callers for any image wait until it
        // finishes, and the same reference is never generated twice through this method.
        synchronized (lock) {
            // Look up the thumbnail for this file in the cache.
            image = findImage(uniqueRef);
            if (image == null) {
                // It doesnt exist so we need to generate it.
                ThumbnailLoaderTask task = new ThumbnailLoaderTask(file, photoPath, null, maxThumbWidth, maxThumbHeight);
                // The listener posts taskCompleted to the event dispatch thread afterwards; by
                // then this entry is stored, so taskCompleted finds it and does not add a second
                // copy.
                task.setCompletionListener(this);
                task.runTask();
                image = new ImageInfo(task.getThumb(), task.getWidth(), task.getHeight(), task.getMetadata());
                // A failed result is not cached, so a later request tries the file again.
                if (!task.isFailed()) {
                    storeImage(uniqueRef, image);
                }
            }
        }
        return image;
    }


    /**
     * @see I_ThumbnailProvider#getThumbnailLater(File, String, I_ThumbnailUser)
     */
    public void getThumbnailLater(File file, String photoPath, I_ThumbnailUser listen) {
        String uniqueRef = ThumbnailUtil.getUniqueReference(file, photoPath);

        // We check to see if the image exists before adding it to the task queue. This is not as neat as all the task management
        // things being done in the task queue, but it is useful to make sure that the task queue wont get clogged with loads of
        // tasks for the same image.
        ImageInfo info;
        // Only the lookup is locked; two concurrent calls for the same reference can both queue a
        // task, and taskCompleted keeps just the first result.
        synchronized (lock) {
            info = findImage(uniqueRef);
        }

        // On a cache hit the user is called back in the calling thread; on a miss it is called
        // later on the event dispatch thread via taskCompleted.
        if (info == null) {
            // The image thumbnail didnt exist so we created a runnable task to generate it (i.e. in other thread than the UI thread).
            try {
                ThumbnailLoaderTask task = new ThumbnailLoaderTask(file, photoPath, listen, maxThumbWidth, maxThumbHeight);
                task.setCompletionListener(this);
                taskQueue.add(task);
            } catch (Exception e) {
                Message.printError(DefaultThumbnailProvider.class.getSimpleName(), e, "Error running thumbnail retrieval task.");
            }
        } else if (listen != null) {
            // The image thumbnail was already stored in our cache, so we can return it directly to the found method.
            listen.thumbnailFound(file, info);
        }
        return;
    }


    /**
     * @see I_ThumbnailProvider#getThumbnailNow(File, String)
     */
    public ImageInfo getThumbnailNow(File file, String photoPath) {
        ImageInfo image;
        String uniqueRef = ThumbnailUtil.getUniqueReference(file, photoPath);
        // Unlike getThumbnail, generation runs outside the lock so other lookups are not blocked
        // while an image is read.
        synchronized (lock) {
            // Look up the thumbnail for this file in the cache.
            image = findImage(uniqueRef);
        }

        if (image == null) {
            // It doesnt exist so we need to generate it.
            ThumbnailLoaderTask task = new ThumbnailLoaderTask(file, photoPath, null, maxThumbWidth, maxThumbHeight);
            task.setCompletionListener(this);
            task.runTask();
            image = new ImageInfo(task.getThumb(), task.getWidth(), task.getHeight(), task.getMetadata());
            // A concurrent call for the same reference may also store an entry here; lookups then
            // return the oldest matching one.
            if (!task.isFailed()) {
                synchronized (lock) {
                    storeImage(uniqueRef, image);
                }
            }
        }
        return image;
    }


    /**
     * Clears an image from the cache.
     *
     * @param file      The image file.
     * @param photoPath The unique photo reference, by default the path of the photograph.
     */
    public void clear(File file, String photoPath) {
        String uniqueRef = ThumbnailUtil.getUniqueReference(file, photoPath);
        synchronized (lock) {
            boolean result = false;
            // Only the first matching entry is removed, and the result is logged as false when
            // nothing matched.
            Iterator<Pair<String, ImageInfo>> iter = cache.iterator();
            while (iter.hasNext()) {
                Pair<String, ImageInfo> pair = iter.next();
                if (pair.getElement0().equals(uniqueRef)) {
                    result = cache.remove(pair);
                    break;
                }
            }
            Message.print(DefaultThumbnailProvider.class.getSimpleName(), "Removed '" + result + "' : " + file.getName());
        }
        Message.print(DefaultThumbnailProvider.class.getSimpleName(), "File Removed '" + uniqueRef + "'");
        return;
    }


    /**
     * Finds the image with the given file refference in the cache, or returns null if it is not there
     * already.
     *
     * @param uniqueValueRef The file reference of the image to look for in the cache.
     * @return The cache image associated to the given file reference. This may be null if the image
     * is not in the cache already.
     */
    private ImageInfo findImage(String uniqueValueRef) {
        // Linear search from the oldest entry, bounded by the cache size.
        Iterator<Pair<String, ImageInfo>> iter = cache.iterator();
        while (iter.hasNext()) {
            Pair<String, ImageInfo> pair = iter.next();
            if (pair.getElement0().equals(uniqueValueRef)) {
                return pair.getElement1();
            }
        }
        return null;
    }


    /**
     * Stores an image in the cache, removing the oldest image first if the cache is full.
     *
     * @param file The unique reference associated to the image.
     * @param img  The image to store.
     */
    private void storeImage(String file, ImageInfo img) {
        // Eviction drops index 0, the oldest insertion; lookups do not move entries, so this is
        // insertion order rather than least recently used.
        if (cache.size() >= maxCacheSize && !cache.isEmpty()) {
            cache.remove(0);
        }
        cache.add(new Pair<String, ImageInfo>(file, img));
        return;
    }


    /**
     * An implementation of the task completion listener used to put the generated thumbnails into the memory cache
     * when a thumbnail generation task is completed.
     *
     * @param task The task that has been completed.
     */
    public void taskCompleted(ThumbnailLoaderTask task) {
        // Runs on the event dispatch thread, for tasks from both the queue and the direct
        // generation paths.
        I_ThumbnailUser user = task.getUser();

        // Failed results are not cached, so a later request for the same reference tries again.
        if (task.isFailed()) {
            // The task failed, we return an 'unavailable' method to the thumbnail user.
            if (user != null) {
                user.thumbnailUnavailable(task.getFile());
            }

        } else {
            // We have the thumbnail we wanted, return it to the thumbnail user.
            ImageInfo info = new ImageInfo(task.getThumb(), task.getWidth(), task.getHeight(), task.getMetadata());
            String uniqueRef = ThumbnailUtil.getUniqueReference(task.getFile(), task.getUniqueValue());
            synchronized (lock) {
                // Because some time will have passed since the task was started till this method is called, it is possible
                // that another thread has already generated and stored the thumbnail image for this file, so only add the
                // image if it is not already in there.
                if (findImage(uniqueRef) == null) {
                    storeImage(uniqueRef, info);
                }
            }
            // A null user is the direct generation path, which reads the result from the task
            // itself.
            if (user != null) {
                user.thumbnailFound(task.getFile(), info);
            }
        }
        return;
    }
}
