/*
 * Exposes the data sets visible to one login as layers. Each lookup opens a server context for the
 * login id through the repository's IOrbitServer, reads the data sets, and closes the context
 * again before returning. getLayerNames reports every data set name. findLayerByName asks for one
 * named set and wraps it in an EOSLayer.
 */
package com.torvibex.orbitx.server.repository;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.system.repository.DataLayer;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * DataPublication for EOS.
 * <p/>
 * The layers are the data sets of the login's server context.
 */
public class EOSSession extends DataPublication {

    private EOSRepository repository;
    private Login login;

    public EOSSession(EOSRepository repository, Login login) {
        super(login.getLoginId(), login.getLoginId());
        this.repository = repository;
        this.login = login;
    }

    @Override
    public List<String> getCRSList() {
        // No coordinate reference systems are offered, and callers receive null rather than an
        // empty list.
        return null;
    }

    @Override
    public ArrayList<String> getLayerNames(String geometryFilter) throws Exception {
        ArrayList<String> layerTypes = new ArrayList<String>();
        // The null name array opens the context without naming particular sets, and every set it
        // lists is reported.
        DataSetGroup ds = repository.getOrbitServer().openContext(login.getLoginId(), null, false, "EOSSession");
        for (DataSet set : ds.listDataSets()) {
            layerTypes.add(set.getDataSetName());
        }
        repository.getOrbitServer().closeContext(login.getLoginId(), ds);
        return layerTypes;
    }

    @Override
    public DataLayer findLayerByName(String layerName) throws Exception {
        String dataSetName = layerName;
        DataSetGroup ds = repository.getOrbitServer().openContext(login.getLoginId(), new String[]{dataSetName}, false, "EOSSession");
        DataSet[] sets = ds.listDataSets();
        DataSet set;
        // Exactly one match counts as found. Zero sets, or two or more, leave set null, which
        // leads to a logged warning and a null result.
        if (sets.length == 1) {
            set = sets[0];
        } else {
            set = null;
        }
        repository.getOrbitServer().closeContext(login.getLoginId(), ds);
        if (set != null) {
            return new EOSLayer(this, set);
        } else {
            Message.printWarning("EOSSession", "Dataset '" + layerName + "' not found");
            return null;
        }
    }
}
