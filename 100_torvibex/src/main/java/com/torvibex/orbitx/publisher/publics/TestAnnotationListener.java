/*
 * Implements AnnotationPanelListener with empty methods, so calls to it have no effect.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.uif.viewer.annotation.AnnotationPanelListener;

public class TestAnnotationListener implements AnnotationPanelListener {
	
	public void setComponents(boolean enable) {
	}

	public void refresh() {
	}

}
