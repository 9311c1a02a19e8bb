package com.torvibex.app.ext.gps_fotografie.client;

import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.app.ext.gps_fotografie.procedures.ImportFotos;

/**
 * This class contains the procedures of the plugin GPSFotografie.
 *
 */
public class Procedures {

    private GPSFotografieClient gpsClient;
    private ImportFotos importer;

	public Procedures(GPSFotografieClient gpsClient) {
        this.gpsClient = gpsClient;
    }

    public GPSFotografieClient getGPSFotografieClient(){
        return gpsClient;
    }

    public ImportFotos getImportFotos(){
        // Null until importFotos has been called.
        return importer;
    }
    
    /**
     * Start importing the fotos in a separate thread.
     */
    public void importFotos(){
        // Each call starts a new thread and replaces the importer returned by getImportFotos; an
        // earlier import keeps running.
        importer = new ImportFotos(gpsClient);
        new Thread(importer).start();
    }

}
