package com.torvibex.tool.image;

import com.torvibex.tool.message.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader or writer classes registered by name with a manager. An entry is a class name, or a
 * class name, a colon and a text passed to the class's constructor taking one text argument
 * ("com.example.Reader:OMI"). A new instance is made for each use; the formats of each entry are
 * asked once.
 */
final class ImageFactories<T> {

    private final Class<T> type;
    private final List<String> entries = new CopyOnWriteArrayList<String>();
    private final Map<String, ImageFormat[]> formats = new ConcurrentHashMap<String, ImageFormat[]>();
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    ImageFactories(Class<T> type, String[] defaults) {
        this.type = type;
        for (String entry : defaults) entries.add(entry);
    }

    void add(String entry) {
        if (!entries.contains(entry)) entries.add(entry);
        failed.remove(entry);
    }

    void remove(String entry) {
        entries.remove(entry);
        formats.remove(entry);
    }

    List<String> list() {
        return entries;
    }

    /** Makes an instance of an entry, or answers null (logged once) when that fails. */
    T create(String entry) {
        if (failed.contains(entry)) return null;
        int colon = entry.indexOf(':');
        String className = (colon < 0) ? entry : entry.substring(0, colon);
        try {
            Class<?> c = load(className);
            Object o = (colon < 0) ? c.getConstructor().newInstance()
                    : c.getConstructor(String.class).newInstance(entry.substring(colon + 1));
            return type.cast(o);
        }
        catch (Throwable e) {
            failed.add(entry);
            Message.printWarning("ImageFactories", "Unable to create " + type.getSimpleName() + " '" + entry + "' ("
                    + e + ")");
            return null;
        }
    }

    /** The formats of an entry, empty when it cannot be made. */
    ImageFormat[] getFormats(String entry, Function<T, ImageFormat[]> query) {
        ImageFormat[] f = formats.get(entry);
        if (f != null) return f;
        T instance = create(entry);
        f = (instance != null) ? query.apply(instance) : null;
        if (f == null) f = new ImageFormat[0];
        if (instance != null) formats.put(entry, f);
        return f;
    }

    /** The first entry with a format accepting the file name, or null. */
    String find(String fileName, Function<T, ImageFormat[]> query) {
        for (String entry : entries)
            for (ImageFormat format : getFormats(entry, query))
                if (format.acceptsFile(fileName)) return entry;
        return null;
    }

    private static Class<?> load(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(className, true, loader);
            }
            catch (ClassNotFoundException e) {
                // Tried below with the loader of this class.
            }
        }
        return Class.forName(className);
    }
}
