package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Listener for move-to clicks in a viewer.
 */
public interface MoveToFunctionListener
{
  /**
   * Informs the listener that the user clicked a location in a viewer.
   * 
   * @param sender the function where the change was originated
   * @param selectedObjectWrapper an ObjectWrapper with the selected object,
   *   or null if no object is below the cursor.
   * @param viewIntersectionResult a ViewIntersectionResult that maybe contain a terrain position at the click location.
   * @param isControl true if the control key was down during the click
   * @param isShift true if the shift key was down during the click
   */
  public void moveToLocationChanged(MoveToFunction sender,ObjectWrapper selectedObjectWrapper,ViewIntersectionResult viewIntersectionResult,boolean isControl,boolean isShift);
}
