package com.torvibex.app.ext.clearance_checker.tab;

/**
 * One row of the projects tab: a clearance checker project and what it holds.
 */
public final class ClearanceCheckerItem {

    private final Object[] objects;

    /**
     * @param projectName Name of the project.
     * @param label Label of the project ("-" when none).
     * @param dateAnalyze Date of the last analysis ("-" when none).
     * @param areasOfInterest "true" when its area(s) exist.
     * @param pathsOfInterest "true" when its line(s) exist.
     * @param groupBy Text of the group-by method.
     * @param groundReference Text of the ground reference.
     * @param trajectory "true" when the trajectory it needs exists.
     * @param numberHits Number of clearance results.
     */
    public ClearanceCheckerItem(String projectName, String label, String dateAnalyze, String areasOfInterest, String pathsOfInterest,
            String groupBy, String groundReference, String trajectory, String numberHits) {
        this.objects = new Object[] {projectName, label, dateAnalyze, areasOfInterest, pathsOfInterest, groupBy, groundReference,
                trajectory, numberHits};
    }

    /** @return The cells of the row, in the column order of the table. */
    public Object[] getObjects() {
        return objects.clone();
    }
}
