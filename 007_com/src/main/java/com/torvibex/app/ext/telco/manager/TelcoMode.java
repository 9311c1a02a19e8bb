package com.torvibex.app.ext.telco.manager;

/**
 * Les mode que peut prendre le processus de sélection des points d'émission / réception.
 */
public class TelcoMode {
    /**
     * These are plain int constants, not an enum, so the compiler does not limit a mode to these
     * four values.
     */
    public static final int MODE_FREE = 0;                     // Le mode classique permet de sélectionner des points dans la vue 3D.
    public static final int MODE_TRANSMITTER_RECEIVER = 1;   // Mode successif pour sélection du point d'émission et du point de réception.
    public static final int MODE_TRANSMITTER = 2;            // Mode permettant de ne sélectionner que le point d'émission.
    public static final int MODE_RECEIVER = 3;               // Mode permettant de ne sélectionner que les points de réception.
    
}
