package com.torvibex.orbitx.uif.viewer.measure2;

/**
 * Listener for measure-events
 */
public interface MeasureListener {

    /**
     * A new point was measured.
     *
     * @param manager          The manager
     * @param viewerMeasurement The viewer-measurement
     */
    void measuredPoint(MeasureManager manager, ViewerMeasurement viewerMeasurement);

    /**
     * Measured a new position
     *
     * @param manager The manager
     */
    void measuredPositions(MeasureManager manager);

    /**
     * Measured a new object
     *
     * @param manager The manager
     */
    void measuredObject(MeasureManager manager);

    /**
     * Started a measurement
     *
     * @param manager The manager
     */
    void startedMeasure(MeasureManager manager);

    /**
     * Stopped a measurement.
     *
     * @param manager The manager
     */
    void stoppedMeasure(MeasureManager manager);

    /**
     * We are before deactivating the measure-function.
     *
     * @param manager The manager
     */
    void deactivatingMeasureFunction(MeasureManager manager);

    /**
     * An update of the values has occurred
     *
     * @param manager The manager
     */
    void replaceMeasure(MeasureManager manager);

   /**
    * Decides if a result can be sent back
    * @param measureManager the measure manager
    * @return true if the result can be sent back to the sidebar
    */
    boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager);

}
