/*
 * Loads the viewer's symbol list from the cloud mapping service and turns its entries into
 * loadable 3D symbols. init reads the session's access token and lists the resources tagged
 * "viewer_symbols", leaving out deleted ones. It fills a declaration list and an id-to-resource
 * map from them. loadSymbol later looks up the resource by the declaration's id, opens it through
 * the session, reads the symbol from the server file and caches it. readSymbol only returns cached
 * symbols, so init must run before loadSymbol, and readSymbol gives null for any id not yet
 * loaded.
 */
package com.torvibex.app.ext.cloud3dm.symbols;

import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.uif.viewer.symbol3D.Symbol3D;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolDeclaration;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

public class SymbolFactoryCloud extends SymbolFactory {
    private Session session;
    private ArrayList<SymbolDeclaration> declarations;
    /**
     * Keyed by the resource id as text, the same string given to each SymbolDeclaration, so
     * loadSymbol can map a declaration back to its resource.
     */
    private TreeMap<String, Resource> resourcesById;
    /**
     * Filled only by loadSymbol; readSymbol reads from here and never loads on demand.
     */
    private TreeMap<String, Symbol3D> symbol3Ds;

    public SymbolFactoryCloud() {
        declarations = new ArrayList<>();
        symbol3Ds = new TreeMap<>();

        resourcesById = new TreeMap<>();
    }

    @Override
    public SymbolFactory init(Object o) {
        // Runs only while the inherited ready state is pending; once it is resolved or rejected,
        // later calls only log and return.
        if(ready.isPending()){
            try {
                session = (Session) o;
                // All three collections are cleared first, so a retried init never mixes in
                // entries from an earlier partial run.
                declarations.clear();
                symbol3Ds.clear();
                resourcesById.clear();

                // A null session leaves ready pending and the lists empty, so a later init with a
                // session can still run.
                if (session == null) {
                    Message.printWarning("SymbolFactoryCloud", "No session");
                    return this;
                }


                String accessToken = session.getLogin().getAccessToken();
                String tag = "viewer_symbols";
                boolean showDeletedSymbols = false;
                MInteger totalSymbols = new MInteger(0);
                // Returns an array of Symbol 3D Details.
                Resource[] resources = Mapping3D.listSymbols(accessToken, tag, showDeletedSymbols, totalSymbols);
                if (resources != null) {
                    Message.print("SymbolFactoryCloud", "Number of symbols : " + resources.length);
                    // A duplicate id adds a second declaration but overwrites the earlier map
                    // entry, so getSymbolDeclaration finds the first declaration while loadSymbol
                    // uses the last resource.
                    for (int i = 0; i < resources.length; i++) {
                        Resource resource = resources[i];
                        // Concatenation makes the text key, e.g. an id of 42 becomes "42".
                        String id = "" + resource.id;
                        String name = resource.name;
                        String file = resource.file;
                        String thumbnail_image = resource.thumbnail_image;

                        Message.print("SymbolFactoryCloud", "Add symbol declaration with id '" + id + "' and name '" + name + "'");

                        SymbolDeclaration sd = new SymbolDeclaration(id, name, file, thumbnail_image);
                        declarations.add(sd);

                        resourcesById.put(id, resource);
                    }
                    // Resolved only when the service returned an array, even an empty one; a null
                    // array leaves ready pending.
                    ready.resolve(this);
                }
                else{
                    Message.printWarning("SymbolFactoryCloud", "No symbols");
                }
                return this;
            } catch (Exception ex) {
                // Any failure, including a failed cast of o to Session, rejects ready, so later
                // init calls are skipped.
                Message.printError("SymbolFactoryCloud", ex, "Error while init the symbol factory.");
                ready.reject(ex);
                return this;
            }
        }
        else {
            Message.printWarning("SymbolFactoryCloud", "Init skipped: already initialised.");
            return this;
        }
    }

    @Override
    public ArrayList<SymbolDeclaration> listSymbols() {
        // Returns the internal list itself, so callers hold the same object that init clears and
        // refills.
        return declarations;
    }

    @Override
    public boolean loadSymbol(SymbolDeclaration symbol, IMapViewer viewer) throws Exception {
        // Returns false only for these two null cases; an unknown id or an unreadable symbol still
        // returns true, and exceptions from the session or the reader propagate.
        if ((session == null) || (symbol == null)) {
            return false;
        }

        String id = symbol.getId();
        String name = symbol.getName();
        String file = symbol.getFile();

        Message.print("SymbolFactoryCloud", "Load symbol id = " + id);
        Resource resource = resourcesById.get(id);
        if (resource == null) {
            Message.print("SymbolFactoryCloud", "No Resource");
            return true;
        }

        // The resource is opened before asking for the server file name, which is derived from the
        // declaration's file value.
        session.openResource(resource);
        String filename = session.getServerFileName(file);
        Properties properties = new Properties();
        Symbol3D symbol3D = Symbol3D.readSymbol(id, name, filename, properties);
        if (symbol3D != null) {
            // Bounds are computed only when a viewer is available and the symbol did not bring its
            // own; each layer's data bounds are merged into one SpatialBounds.
            if ((viewer != null) && (symbol3D.getBounds() == null)) {
                DataSetViewGL dataSetView = symbol3D.getView(viewer, true);
                SpatialBounds bounds = new SpatialBounds();

                // With no layers the symbol gets an empty SpatialBounds rather than keeping null.
                ArrayList<?> layers = dataSetView.listLayers();
                if (layers != null) {
                    for (int i = 0; i < layers.size(); i++) {
                        ViewLayer viewLayer = (ViewLayer) layers.get(i);
                        // Blocks the calling thread until the layer reports ready, so its data
                        // bounds exist before they are read.
                        viewLayer.isReady().waitFor();
                        CRSSpatialBounds dataBounds = viewLayer.getDataBounds();
                        bounds.add(dataBounds.getBounds());
                    }
                }

                symbol3D.setBounds(bounds);
            }
            Message.print("SymbolFactoryCloud", "Add symbol to the list : " + file);
            // A later load of the same id replaces the cached symbol.
            symbol3Ds.put(id, symbol3D);
        }
        else {
            Message.print("SymbolFactoryCloud", "Symbol can't be loaded!");
        }
        return true;
    }

    @Override
    public SymbolDeclaration getSymbolDeclaration(String id) {
        if (id == null) {
            return null;
        }

        // Linear scan in list order; the first declaration with an equal id wins.
        for (int i = 0; i < declarations.size(); i++) {
            SymbolDeclaration symbol = declarations.get(i);
            String symbolId = symbol.getId();
            if (symbolId.equals(id)) {
                return symbol;
            }
        }
        return null;
    }

    @Override
    public Symbol3D readSymbol(String id) {
        if (id == null) {
            return null;
        }

        return symbol3Ds.get(id);
    }
}
