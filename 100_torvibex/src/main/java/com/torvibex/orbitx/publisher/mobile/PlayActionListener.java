package com.torvibex.orbitx.publisher.mobile;

/**
 * Listener for changes of the play action state.
 * 
 */

public interface PlayActionListener
  {
  
  /**
   * Called when the play action state changes.
   */
  public void changedPlayActionState();
  
  }
