package com.torvibex.orbitx.interactive.path3D.test;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Runs the test of a detection at one coordinate for a {@link TestController}.
 */
public interface ITestController {

    /** Return true when a test coordinate may be taken. */
    boolean canGetTestCoordinate();

    /** Return true when a test coordinate is set. */
    boolean hasTestCoordinate();

    /** Set the test coordinate (null to clear it). */
    void setTestCoordinate(CRSCoordinate crsCoordinate);

    /**
     * Start the test.
     * @return true when the test started
     */
    boolean startTestService(ProgressMonitor progressMonitor);

    /** Return true while the test runs. */
    boolean testServiceRunning();
}
