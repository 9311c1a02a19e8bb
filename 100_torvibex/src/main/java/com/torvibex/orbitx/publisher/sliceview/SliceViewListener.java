/*
 * Callback for highlighting a slice viewer and for slice-view changes.
 */
package com.torvibex.orbitx.publisher.sliceview;

import com.torvibex.orbitx.publisher.publics.M3DView;

public interface SliceViewListener {
    void setHighlightedSliceViewerId(M3DView v);
    void changedSliceView();
}
