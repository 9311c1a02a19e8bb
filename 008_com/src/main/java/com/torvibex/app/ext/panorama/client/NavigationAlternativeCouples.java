package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.message.Message;

/**
 * Class to keep the navigation in a list of alternative couples that is defined for a point of view.
 */
public final class NavigationAlternativeCouples {

    /**
     * The reference to the panorama viewer.
     */
    private PanoramaViewer viewer;

    /**
     * The focus coordinate for all the couple that is located in this list.
     */
    private CRSCoordinate focusCoordinate;

    /**
     * The alternative couples list.
     */
    private ForwardIntersectionCouple[] couples;

    /**
     * Current selected couple index.
     */
    private int currentIndex;

    /**
     * Creation of a new NavigationAlternativeCouples object.
     * @param viewer The reference to the panorama viewer.
     * @param focusCoordinate  The focus coordinate for all the couple that is located in this list.
     * @param couples The alternative couples.
     */
    public NavigationAlternativeCouples(PanoramaViewer viewer, CRSCoordinate focusCoordinate, ForwardIntersectionCouple[] couples) {
        // The array is stored as given, and getCoupleList hands out this same array.
        this.viewer = viewer;
        this.focusCoordinate = focusCoordinate;
        this.couples = couples;
        // Starts on the first couple. couples must hold at least one entry, or getActiveCouple
        // fails on index 0.
        this.currentIndex = 0;
    }

    /**
     * Get the active couple.
     * @return The active couple.
     */
    public ForwardIntersectionCouple getActiveCouple() {
        return couples[currentIndex];
    }

    /**
     * Get the couples list.
     * @return Couples list.
     */
    public ForwardIntersectionCouple[] getCoupleList(){
    	return couples;
    }

    /**
     * Get the focus coordinate.
     * @return The focus coordinate.
     */
    public CRSCoordinate getFocusCoordinate() {
        return focusCoordinate;
    }

    /**
     * Check if the active couple is not the last one.
     * @return 'true' if the active couple is not the last one.
     */
    public boolean canBeNextCouple() {
        if (couples.length <= 1) return false;
        // With a single couple both checks return false, so neither next nor previous is offered.
        if (currentIndex == couples.length - 1) return false;
        return true;
    }

    /**
     * Check if the active couple is not the first one.
     * @return 'true' if the active couple is not the first one.
     */
    public boolean canBePreviousCouple() {
        if (couples.length <= 1) return false;
        if (currentIndex == 0) return false;
        return true;
    }

    /**
     * Go the to the next couple.
     */
    public void nextCouple() {
        // Callers check canBeNextCouple first. The index is moved before the array read, and
        // errors from the read or the navigation are only logged.
        try {

            // Increase the current index
            currentIndex++;

            // Navigate to the couple
            ForwardIntersectionCouple couple = couples[currentIndex];
            Message.print("NavigationAlternativeCouples", "Navigate to new couple (next)");
            viewer.navigateTo(couple, focusCoordinate);
        } catch (Exception exception) {
            Message.printError("NavigationAlternativeCouples", exception, "Error while go to the next couple");
        }
    }

    /**
     * Go the to the previous couple.
     */
    public void previousCouple() {
        // Mirror of nextCouple; callers check canBePreviousCouple first.
        try {

            // Decrease the current index
            currentIndex--;

            // Navigate to the couple
            ForwardIntersectionCouple couple = couples[currentIndex];
            Message.print("NavigationAlternativeCouples", "Navigate to new couple (previous)");
            viewer.navigateTo(couple, focusCoordinate);
        } catch (Exception exception) {
            Message.printError("NavigationAlternativeCouples", exception, "Error while go to the previous couple");
        }
    }

    /**
     * Select a new couple from the sidebar list. The parameter can be 'null'.
     * @param selection Couple to select.
     */
    public void selectCoupleFromSidebar(ForwardIntersectionCouple selection) {
        // A null or unknown selection leaves the current index and the view unchanged.
        if (selection == null) return;
        try {
            for (int i = 0; i < couples.length; i++) {
                ForwardIntersectionCouple couple = couples[i];
                // Matched by identity, not equals, so the selection must be an instance taken from
                // this same array.
                if (couple == selection) {

                    // Select this couple
                    currentIndex = i;
                    Message.print("NavigationAlternativeCouples", "Navigate to new couple (select)");
                    viewer.navigateTo(couple, focusCoordinate);
                    return;
                }
            }
        } catch (Exception exception) {
            Message.printError("NavigationAlternativeCouples", exception, "Error while select couple from sidebar");
        }
    }
}
