package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbolReader;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.message.Message;

import java.util.HashMap;
import java.util.Properties;

/**
 * A cache to cache map-object symbols. 
 */
public class MapObjectSymbolCache {

    //the singleton instance
    private static MapObjectSymbolCache instance = null;
    private static Object lock = new Object();
    
    /**
     * Get the singleton instance
     */
    public static MapObjectSymbolCache getInstance() {
        // Creation runs under the lock so concurrent first calls share one instance. instance is
        // assigned only once, so the read after the block returns that instance.
        synchronized(lock) { if(instance == null) instance = new MapObjectSymbolCache(); }
        return instance;
    }

    private String tag = "MapObjectSymbolCache";
    
    private ExpireCache<String, ImageSymbol> symbolCache;
    /**
     * Names whose load has started; loadSymbol skips them so a name is not loaded twice.
     */
    private HashMap<String, Boolean> loadingSymbols;

    /**
     * Create the symbol cache
     */
    private MapObjectSymbolCache()  {
        this.symbolCache = new ExpireCache<String, ImageSymbol>(300.0, false);
        this.loadingSymbols = new HashMap<>();
    }
    
    /**
     * Get the symbol. Null if no symbol found.
     */
    public ImageSymbol getSymbol(String symbolName) {
        return symbolCache.get(symbolName);
    }

    /**
     * Load a symbol and repaint if it was not found in the cache.
     */
    public void loadSymbolAndRepaint(MapViewer viewer, String symbolName, String url) {
        // Repaints only when this call stored a new symbol. A name already cached, already loading
        // or failing to load causes no repaint.
        boolean success = loadSymbol(symbolName, url);
        if(success) viewer.repaint(true);
    } 
    
    /**
     * Load a symbol.
     */
    public boolean loadSymbol(String symbolName, String url) {
        //check if loadingSymbols        
        if(loadingSymbols.containsKey(symbolName)) return false;
        //check if cached
        if(symbolCache.containsKey(symbolName)) return false;
        //start loading symbol
        try {
            // Marked before the read, so a second request for the same name returns false instead
            // of loading again.
            loadingSymbols.put(symbolName, Boolean.TRUE);
            ImageSymbol symbol = ImageSymbolReader.createOnlineSymbol(symbolName, url, new Properties());
            symbolCache.set(symbolName, symbol);
            loadingSymbols.remove(symbolName);
            return true;
        } catch (Exception e) { loadingSymbols.remove(symbolName); Message.printError(tag, e, "Error loading image symbol: '" + url + "'"); }
        // Also reached after a failed load, which is logged with the url.
        return false;
    }
    
}
