/*
 * Checks three viewer pieces through their public calls: NavigationAlternativeImages stepping an
 * index over a list of photo wrappers, PanoramaPlayAction's speed table and its step size and
 * direction before and after close, and the per-viewer "no image found" keys of
 * ParameterOverlay.RenderParameters. The photos come from one helper that builds wrappers over a
 * small in-memory data set. Each test creates its own objects, so no state passes from one test to
 * another.
 */
package com.torvibex.app.ext.panorama.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.client.action.PanoramaPlayAction;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import org.junit.jupiter.api.Test;

/**
 * Rules of the photo viewers: stepping through alternative photos, the speeds and steps of play,
 * and the "no image found" labels of the viewers.
 */
class ViewerRulesTest {

    /**
     * Builds count wrappers that share one MemoryDataSet and its single point model definition;
     * object ids start at 1, so photos(3) gives ids 1, 2 and 3 at indexes 0 to 2.
     */
    private static ObjectWrapper[] photos(int count) {
        ModelDefinition definition = new ModelDefinition(1, "Panorama", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription("photos"), DataSetPermissions.NO_EDITING,
                new Model[] {Model.create(definition)}, null);
        ObjectWrapper[] photos = new ObjectWrapper[count];
        for (int i = 0; i < count; i++) {
            photos[i] = new ObjectWrapper(dataSet, definition, new SpatialInformationObject(i + 1, null, new AttributeSet[0]));
        }
        return photos;
    }

    @Test
    void alternativePhotosAreSteppedWithinTheList() {
        ObjectWrapper[] photos = photos(3);
        // The index starts at 0, which is why previous is refused while next is offered.
        NavigationAlternativeImages navigation = new NavigationAlternativeImages(null, null, photos);
        assertTrue(navigation.canBeNextPhoto());
        assertFalse(navigation.canBePreviousPhoto());
        navigation.nextPhoto();
        navigation.nextPhoto();
        // Two steps from index 0 reach 2, the last index of a three-photo list.
        assertEquals(2, navigation.getCurrentIndex());
        assertFalse(navigation.canBeNextPhoto());
        /* At the end, next does nothing; a photo of the list is selected from the side bar. */
        navigation.nextPhoto();
        assertEquals(2, navigation.getCurrentIndex());
        // The argument is a fresh wrapper from another data set whose object has id 1, the same id
        // as the first listed photo; the index is expected to move back to 0.
        navigation.selectPhotoFromSidebar(photos(2)[0]);
        assertEquals(0, navigation.getCurrentIndex());
        /* An empty list offers nothing. */
        navigation.setPhotoList(null);
        assertFalse(navigation.canBeNextPhoto() || navigation.canBePreviousPhoto());
    }

    @Test
    void playSpeedsAndStepsFollowTheButtons() {
        // The table is indexed by speed button: 0 gives 1000, 2 gives 300 and 5 gives 30, while 9
        // is expected to give 1000 again, the same as 0.
        assertEquals(1000, PanoramaPlayAction.getSpeedInterval(0));
        assertEquals(300, PanoramaPlayAction.getSpeedInterval(2));
        assertEquals(30, PanoramaPlayAction.getSpeedInterval(5));
        assertEquals(1000, PanoramaPlayAction.getSpeedInterval(9));
        // Both constructor arguments are null; the defaults checked next hold before any timer
        // runs.
        PanoramaPlayAction play = new PanoramaPlayAction(null, null);
        /* Five images a step at first; a second press on a direction switches to one. */
        assertEquals(5, play.getInterval());
        play.setBackward();
        play.setNextImageInterval();
        assertEquals(1, play.getInterval());
        assertTrue(play.isBackward());
        // Starting the timer with 3 makes the action busy; close must stop it and also restore the
        // defaults, a step of 5 and forward play, so a later start does not carry over the
        // backward single steps.
        play.startTimer(3);
        assertTrue(play.busy());
        play.close();
        assertFalse(play.busy());
        assertEquals(5, play.getInterval());
        assertTrue(play.isForward());
    }

    @Test
    void noImageLabelsAreKeptPerViewer() {
        ParameterOverlay.RenderParameters parameters = new ParameterOverlay.RenderParameters();
        // Labels are keyed by a viewer id string; clearing "1" must leave "2" set, so each
        // viewer's label is cleared on its own.
        parameters.addRenderLabelNoImageFound("1");
        parameters.addRenderLabelNoImageFound("2");
        parameters.clearRenderLabelNoImageFound("1");
        assertFalse(parameters.hasRenderLabelNoImageFound("1"));
        assertTrue(parameters.hasRenderLabelNoImageFound("2"));
    }
}
