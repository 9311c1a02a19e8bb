/*
 * Callback interface told, without arguments, that the play action state changed.
 */
package com.torvibex.orbitx.publisher.publics.model;

public interface PlayActionEventListener {
    void changedPlayActionState();
}
