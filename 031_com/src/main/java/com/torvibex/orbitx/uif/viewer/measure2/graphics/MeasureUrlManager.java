/*
 * Keeps a catalogue of image symbols grouped by library name, where each entry pairs a URL string
 * with an ImageSymbol. The constructor scans the annotations symbol directory and loads every
 * ".osl" library. If that yields no library at all, it falls back to the standard symbol library.
 * Unless an exception interrupts it, it then makes sure a "Custom" list exists. addNewUrlLink
 * appends an online symbol to the Custom list, but only when its URL is not stored yet. The
 * lookups by URL or by symbol name walk every list in turn and return the first match in HashMap
 * iteration order, which is unspecified.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryReader;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbolReader;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class MeasureUrlManager
{

    /**
     * Public prefixes a caller can pass as prefixName to addNewUrlLink; nothing in this class
     * reads them itself.
     */
    public static final String PREFIX_ICON = "icon";
    public static final String PREFIX_TAG = "tag";

    /**
     * Library name to its links. A later library with the same name replaces the earlier list, and
     * an empty list still counts as an entry.
     */
    private HashMap<String, ArrayList<MeasureUrlLink>> libraryLinks;


    public MeasureUrlManager()
    {
        this.libraryLinks = new HashMap<String, ArrayList<MeasureUrlLink>>();

        String iconLibraryPath = Settings.replaceMetaMappings("<SYSTEMPATH>/symbols/annotations");

        // Runs the directory scan, the fallback and the Custom entry in one pass; a false result
        // is only logged there and is not seen by the caller.
        fillInListWithURLLinks(iconLibraryPath);
    }

    /**
     * The caller must pass an ImageSymbol, or the cast throws ClassCastException. The new symbol
     * is named from FileSystem.getName of the image URL and reuses the original image and
     * configuration. The link is keyed by that image URL, which findImageSymbol and getUrl then
     * match against.
     */
    private static MeasureUrlLink toUrlLink(final Symbol symbol)
    {
        ImageSymbol imageSymbol = (ImageSymbol) symbol;
        String url = imageSymbol.getImageURL();
        String urlName = FileSystem.getName(url, false);
        ImageSymbol newUrlSymbol = new ImageSymbol(urlName, imageSymbol.getImage(), imageSymbol.getConfiguration(),
                null);
        newUrlSymbol.setImageURL(url);
        return new MeasureUrlLink(url, newUrlSymbol);
    }


    /**
     * Adds to the existing map rather than rebuilding it, so a second call replaces lists whose
     * library names repeat. Entries added before an exception stay in the map, and the method then
     * returns false.
     */
    public boolean fillInListWithURLLinks(final String iconLibraryPath)
    {
        try
        {
            Message.print("MeasureUrlManager", "Fill in the list with URL links");

            // When the path is null or missing, the scan is skipped and only the fallback below
            // can fill the map.
            if (iconLibraryPath != null && FileSystem.exists(iconLibraryPath))
            {
                // Explore the icon directory
                String[] listLibraryPath = FileSystem.listFiles(iconLibraryPath);
                String filePath, extension;
                SymbolLibrary library;
                for (int i = 0; i < listLibraryPath.length; i++)
                {
                    filePath = listLibraryPath[i];

                    extension = FileSystem.getExtension(filePath);
                    if (extension != null && Strings.equals(extension, "osl"))
                    {
                        // A library that reads as null is skipped without an entry.
                        library = SymbolLibraryReader.read(filePath, null);
                        if (library != null)
                        {
                            // Explore symbols of the current library
                            ArrayList<MeasureUrlLink> listLibraryLinks = new ArrayList<MeasureUrlLink>();
                            Symbol[] listSymbols = library.getSymbols();
                            Symbol symbol;
                            for (int j = 0; j < listSymbols.length; j++)
                            {
                                symbol = listSymbols[j];
                                // Symbols that are not images are dropped, so a library can end up
                                // with an empty list.
                                if (symbol instanceof ImageSymbol)
                                {
                                    // Create a URL from this symbol and add
                                    // into the list
                                    MeasureUrlLink link = MeasureUrlManager.toUrlLink(symbol);
                                    listLibraryLinks.add(link);
                                }
                            }

                            String libraryName = library.getName();
                            Message.print("MeasureUrlManager", "Symbol Library '" + libraryName + "' have "
                                    + listLibraryLinks.size() + " URL's");
                            // This put happens even for an empty list, so that library alone is
                            // enough to stop the standard-library fallback below.
                            libraryLinks.put(libraryName, listLibraryLinks);
                        }
                    }
                }
            }

            // The test is on the map size, so once "Custom" or any library is present, a later
            // call never loads the fallback.
            if (libraryLinks.size() == 0)
            {
                String baseIconLibraryPath = Settings.replaceMetaMappings("<SYSTEMPATH>/symbols/StandardSymbols.osl");
                SymbolLibrary library = SymbolLibraryReader.read(baseIconLibraryPath, null);
                if (library != null)
                {
                    ArrayList<MeasureUrlLink> listLibraryLinks = new ArrayList<MeasureUrlLink>();

                    Symbol[] listSymbols = library.getSymbols();
                    Symbol symbol;
                    for (int j = 0; j < listSymbols.length; j++)
                    {
                        symbol = listSymbols[j];
                        if (symbol instanceof ImageSymbol)
                        {
                            // Create a URL from this symbol and add
                            // into the list
                            MeasureUrlLink link = MeasureUrlManager.toUrlLink(symbol);
                            listLibraryLinks.add(link);
                        }
                    }

                    String libraryName = library.getName();
                    libraryLinks.put(libraryName, listLibraryLinks);
                }
            }

            // Create an entry for custom URL-links
            if (!libraryLinks.containsKey("Custom"))
            {
                ArrayList<MeasureUrlLink> listCustomLinks = new ArrayList<MeasureUrlLink>();
                libraryLinks.put("Custom", listCustomLinks);
            }

            // libraryLinks.size() counts map entries (libraries, including Custom), not individual
            // links.
            Message.print("MeasureUrlManager", "URL : " + libraryLinks.size() + " links have been added to the list");

            return true;
        }
        catch (Exception e)
        {
            Message.printError("MODULE", e, "Error while reading url links.");
            return false;
        }
    }

    /**
     * <p>
     * Creates a new online ImageSymbol from the given url.
     * 
     * @param url
     *            the url to read to retrieve the image.
     */
    private static ImageSymbol createOnlineSymbol(String name, String url)
    {
        try
        {
            // Passes empty Properties. Any failure is logged and turned into null, which makes
            // addNewUrlLink return null.
            return ImageSymbolReader.createOnlineSymbol(name, url, new Properties());
        }
        catch (Exception e)
        {
            Message.printError("MeasureUrlManager", e, "Error while create URL image-symbol.");
            return null;
        }
    }

    /**
     * Linear scan over all lists. The url must be non-null because it is the receiver of equals;
     * both callers check for null first.
     */
    private ImageSymbol findImageSymbol(final String url)
    {
        for (Iterator<String> iterator = libraryLinks.keySet().iterator(); iterator.hasNext();)
        {
            String libraryName = iterator.next();
            ArrayList<MeasureUrlLink> listLibraryLinks = libraryLinks.get(libraryName);
            MeasureUrlLink urlLink;
            for (int i = 0; i < listLibraryLinks.size(); i++)
            {
                urlLink = listLibraryLinks.get(i);
                String urlString = urlLink.getUrl();
                if (url.equals(urlString))
                {
                    return urlLink.getImageSymbol();
                }
            }
        }
        return null;
    }

    /**
     * Returns the new symbol only when it was actually added. It returns null for a null prefix, a
     * null or empty URL, an already stored URL, or a symbol that could not be created, so callers
     * cannot tell these cases apart.
     */
    public ImageSymbol addNewUrlLink(final String prefixName, final String newUrl)
    {
        if (prefixName == null)
        {
            return null;
        }

        if (newUrl == null || Strings.getLength(newUrl) == 0)
        {
            return null;
        }

        Message.print("MeasureUrlManager", "Try to add new url " + newUrl + " (" + prefixName + ")");

        // Check if we already have this url-link
        ImageSymbol symbol = findImageSymbol(newUrl);
        if (symbol == null)
        {
            // The name is the prefix, an underscore, then FileSystem.getName of the URL. For
            // example, prefix PREFIX_TAG gives a name starting with "tag_".
            String urlName = prefixName + "_" + FileSystem.getName(newUrl, false);
            ImageSymbol urlSymbol = createOnlineSymbol(urlName, newUrl);
            if (urlSymbol != null)
            {
                Message.print("MeasureUrlManager",
                        "Add new URL-link : " + newUrl + " (name=" + urlSymbol.getName() + ")");

                // by default, add into the custom list
                MeasureUrlLink urlLink = new MeasureUrlLink(newUrl, urlSymbol);
                ArrayList<MeasureUrlLink> listCustomLinks = libraryLinks.get("Custom");
                // Custom is only absent if the constructor's fill threw before creating it, so the
                // list is created here on demand.
                if (listCustomLinks == null)
                {
                    listCustomLinks = new ArrayList<MeasureUrlLink>();
                    listCustomLinks.add(urlLink);
                    libraryLinks.put("Custom", listCustomLinks);
                }
                else
                {
                    listCustomLinks.add(urlLink);
                }
                return urlSymbol;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * Returns the stored symbol's image, or null for a null or unknown URL.
     */
    public Image getUrlImage(final String inputUrl)
    {
        if (inputUrl == null)
        {
            return null;
        }

        // Look up the stored url-link
        ImageSymbol symbol = findImageSymbol(inputUrl);
        if (symbol != null)
        {
            return symbol.getImage();
        }
        else
        {
            return null;
        }
    }

    /**
     * Same scan as findImageSymbol, but returns the map key instead of the symbol. If two
     * libraries hold the URL, whichever HashMap iteration reaches first wins.
     */
    public String getLibraryName(final String inputUrl)
    {
        if (inputUrl == null)
        {
            return null;
        }

        for (Iterator<String> iterator = libraryLinks.keySet().iterator(); iterator.hasNext();)
        {
            String libraryName = iterator.next();
            ArrayList<MeasureUrlLink> listLibraryLinks = libraryLinks.get(libraryName);
            MeasureUrlLink urlLink;
            for (int i = 0; i < listLibraryLinks.size(); i++)
            {
                urlLink = listLibraryLinks.get(i);
                String urlString = urlLink.getUrl();
                if (inputUrl.equals(urlString))
                {
                    return libraryName;
                }
            }
        }
        return null;
    }

    /**
     * The names come out in HashMap iteration order, not load order, and include "Custom".
     */
    public String[] getListLibraryNames()
    {
        ArrayList<String> listLibraryNames = new ArrayList<String>(libraryLinks.size());
        for (Iterator<String> iterator = libraryLinks.keySet().iterator(); iterator.hasNext();)
        {
            String stringName = iterator.next();
            listLibraryNames.add(stringName);
        }

        String[] result = new String[0];
        return listLibraryNames.toArray(result);
    }

    /**
     * Returns the stored ImageSymbol references themselves. A null or unknown library name gives
     * an empty array rather than null.
     */
    public ImageSymbol[] getListIcons(final String libraryName)
    {
        ArrayList<ImageSymbol> listSymbols = new ArrayList<ImageSymbol>();

        ArrayList<MeasureUrlLink> listUrlLinks;
        if (libraryName != null)
        {
            listUrlLinks = libraryLinks.get(libraryName);
            if (listUrlLinks != null)
            {
                for (int i = 0; i < listUrlLinks.size(); i++)
                {
                    MeasureUrlLink dataLink = listUrlLinks.get(i);
                    ImageSymbol imageSymbol = dataLink.getImageSymbol();
                    listSymbols.add(imageSymbol);
                }
            }
        }

        ImageSymbol[] symbols = new ImageSymbol[0];
        return listSymbols.toArray(symbols);
    }

    /**
     * True only for a known library whose list holds at least one link. An empty Custom list gives
     * false.
     */
    public boolean hasListWithIcons(final String libraryName)
    {
        ArrayList<MeasureUrlLink> listUrlLinks;
        if (libraryName != null)
        {
            listUrlLinks = libraryLinks.get(libraryName);
            if (listUrlLinks != null && listUrlLinks.size() > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches on symbol name rather than URL. A null imageName never equals anything and so yields
     * null, and duplicate names across libraries resolve to the first one iterated.
     */
    public String getUrl(final String imageName)
    {
        for (Iterator<String> iterator = libraryLinks.keySet().iterator(); iterator.hasNext();)
        {
            String libraryName = iterator.next();
            ArrayList<MeasureUrlLink> listLibraryLinks = libraryLinks.get(libraryName);
            MeasureUrlLink urlLink;
            ImageSymbol symbol;
            String symbolName;
            for (int i = 0; i < listLibraryLinks.size(); i++)
            {
                urlLink = listLibraryLinks.get(i);
                symbol = urlLink.getImageSymbol();
                symbolName = symbol.getName();
                if (symbolName.equals(imageName))
                {
                    return urlLink.getUrl();
                }
            }
        }

        return null;
    }

}
