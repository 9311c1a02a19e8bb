/*
 * Wraps one published resource as a data layer whose dataset is opened lazily, either on the
 * caller's thread or on a new thread. loadState moves from 0 (not started) to 1 (loading) and then
 * to 2 (ready) or 3 (failed). Once past 0 it is never reset, so each layer attempts its load at
 * most once. Readers poll isReady or isFailed and take the dataset from peekDataSet.
 */
package com.torvibex.orbitx.publisher.service.repository;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.system.repository.DataLayer;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

public class PublisherLayer extends DataLayer {

    private Publication publication;
    private Resource resource;
    /**
     * Volatile because loadData may run on a background thread while other threads poll the state.
     */
    private volatile int loadState;
    private String filePath;
    private volatile ResourceDataSet dataSet;

    public PublisherLayer(Publication publication, Resource resource) {
        super(resource.name, resource.name, null);
        // rootFile is inherited from DataLayer and points at the resource's file.
        this.rootFile = resource.file;
        this.publication = publication;
        this.resource = resource;
        this.loadState = 0;
        this.dataSet = null;
    }

    public boolean isLoading() {
        return this.loadState == 1 ? true : false;
    }

    public boolean isReady() {
        return this.loadState == 2 ? true : false;
    }

    public boolean isFailed() {
        return this.loadState == 3 ? true : false;
    }

    /**
     * Null until loading succeeds, so check isReady first.
     */
    public DataSet peekDataSet() {
        return this.dataSet;
    }

    protected void loadData() {
        this.filePath = this.resource.file;
        Message.print("PublisherLayer", "Loading dataset file '"+this.filePath+"'");
        try {
            // A missing file marks the layer failed, and later open or openInBackground calls
            // return without retrying.
            if (!FileSystem.exists(this.filePath)) {
                this.loadState = 3;
                Message.printWarning("PublisherLayer", "Failed to find dataset file '"+this.filePath+"'");
                return;
            }
            ResourceDataSet dataSet = new ResourceDataSet(new DataSetDescription(this.resource.name), this.resource.name, DataSetPermissions.CONTENT_EDITING, this.filePath, null, null, null);
            // The dataset is assigned before the state becomes 2. A thread that sees ready through
            // the volatile state therefore also sees the dataset.
            this.dataSet = dataSet;
            this.loadState = 2;
        }
        catch (Exception e) {
            this.loadState = 3;
            Message.printError("PublisherLayer", e, "Error while opening dataset file '"+this.filePath+"'");
        }
    }

    /**
     * Loads synchronously while holding the lock, so a concurrent openInBackground on the same
     * layer waits until loading has finished.
     */
    public synchronized void open() {
        if (this.loadState == 1) {
            return;
        }
        if (this.loadState == 2) {
            return;
        }
        if (this.loadState == 3) {
            return;
        }
        this.loadState = 1;
        this.loadData();
    }

    public synchronized void openInBackground() {
        if (this.loadState == 1) {
            return;
        }
        if (this.loadState == 2) {
            return;
        }
        if (this.loadState == 3) {
            return;
        }
        // The state is set to loading under the lock before the thread starts, so a second call
        // returns at once instead of starting another load.
        this.loadState = 1;
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                PublisherLayer.this.loadData();
            }
        });
        t.start();
    }

}
