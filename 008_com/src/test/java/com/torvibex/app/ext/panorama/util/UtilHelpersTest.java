/*
 * Calls util helpers directly. ResourceMapper maps file names. ImageFetcher formats file names and
 * decodes image bytes. ObliqueManager turns angles into compass letters, and MissingProjectData
 * groups time slots into ranges. A TiledObjectCache is built with a factory that records every
 * tile it is asked for and a latch that counts down when objects are added in the background. This
 * shows which tiles are fetched and how often.
 */
package com.torvibex.app.ext.panorama.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.Grid2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.mutable.MLong;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The rules the util helpers rest on: file mapping, image decoding, oblique directions, time
 * ranges with data, and the tiled cache of online photo positions.
 */
class UtilHelpersTest {

	@Test
	void mappedFilesAndImages() throws Exception {
		final ResourceMapper mapper = new ResourceMapper();
		// The mapping is set with a relative path and then found by the absolute path of the same
		// file.
		mapper.setMappedFileName("run/panorama1/locations.ovt", "adjusted/locations.ovt");
		assertEquals("adjusted/locations.ovt", mapper.getMappedFileName(new File("run/panorama1/locations.ovt").getAbsolutePath()));
		// A name with no mapping comes back unchanged.
		assertEquals("other.ovt", mapper.getMappedFileName("other.ovt"));
		mapper.clearMappedFileNames();
		assertEquals(0, mapper.sizeMappedFileNames());

		// Backslashes become forward slashes, and the "." segment is removed.
		assertEquals("C:/p/a.jpg", ImageFetcher.formatFileName("C:\\p\\.\\a.jpg"));
		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// One known pixel at (2, 1) of a 3 by 2 RGB image is encoded as PNG in memory.
		image.setRGB(2, 1, 0x123456);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final MLong read = new MLong(-1), grab = new MLong(-1);
		// The bytes are decoded from offset 0 over the whole PNG. The read and grab holders start
		// at -1, and the decoder must fill in both.
		final IntBufferImage pixels = ImageFetcher.readToolkit(png.toByteArray(), 0, png.size(), read, grab);
		// The mask drops the alpha byte so only the RGB value is compared.
		assertEquals(0x123456, pixels.getPixelXY(2, 1) & 0xFFFFFF);
		assertTrue(read.get() >= 0 && grab.get() >= 0);
	}

	@Test
	void obliqueDirectionsAndTimeRanges() {
		// Angles are mapped to quadrants, with -30 falling under N like a small positive angle.
		assertEquals("N", ObliqueManager.getDirection(-30));
		assertEquals("E", ObliqueManager.getDirection(100));
		assertEquals("S", ObliqueManager.getDirection(200));
		assertEquals("W", ObliqueManager.getDirection(300));

		/* Data at 0..10 s and 100..104 s with a waiting time of 10 s: two ranges. */
		final TreeSet<Long> slots = new TreeSet<Long>();
		// With 5 s per slot, slots 0 to 2 span 0 to 15 s and slot 20 starts at 100 s. The gap is
		// longer than the 10 s wait, so the slots split into two ranges.
		for (long s = 0; s <= 2; s++) slots.add(s);
		slots.add(20L);
		final MissingProjectData.TimeRange[] ranges = MissingProjectData.toRanges(slots, 5.0, 10.0);
		assertEquals(2, ranges.length);
		assertEquals(0.0, ranges[0].getStartTime());
		assertEquals(15.0, ranges[0].getEndTime());
		assertEquals(100.0, ranges[1].getStartTime());
	}

	@Test
	void tilesAreFetchedOnceAndTheRestInTheBackground() throws Exception {
		final Model model = Model.create(new ModelDefinition(1, "Photos", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
		final MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription("photos"), DataSetPermissions.NO_EDITING,
				new Model[] {model}, null);
		final ArrayList<SpatialBounds> fetched = new ArrayList<SpatialBounds>();
		final CountDownLatch added = new CountDownLatch(1);
		// The query box from (1, 1) to (19, 9) covers two tiles of this grid. The first tile is
		// centred at (5, 5).
		final TiledObjectCache cache = new TiledObjectCache("photos", null, new Grid2D(0, 0, 10, 10), new TiledObjectCache.Factory() {
			@Override
			public DataSetObject[] getCacheObjects(final TiledObjectCache c, final String name, final SpatialBounds bounds) {
				// The factory can also run from the background filling, so the shared list is
				// locked.
				synchronized (fetched) {
					fetched.add(bounds);
				}
				/* One photo in the middle of each tile. */
				final SpatialInformationObject photo = new SpatialInformationObject(fetched.size(), SpatialPoint.create(CoordinateModel.CM_2D,
						CoordinateModel.CM_2D.createXY(bounds.getCenterX(), bounds.getCenterY())), new AttributeSet[0]);
				return new DataSetObject[] {new DataSetObject(dataSet, model.getDefinition(), photo)};
			}

			@Override
			public void addedCachedObjects(final TiledObjectCache c) {
				added.countDown();
			}
		}, 60000);
		final ArrayList<DataSetObject> photos = new ArrayList<DataSetObject>();
		// This call returns one photo. The other tile is filled later, and addedCachedObjects
		// signals that through the latch.
		cache.getObjects(null, SpatialBounds.fromXY(1, 1, 19, 9), photos, true, 1);
		assertEquals(1, photos.size());
		// The test waits at most 10 s for the background tile, so a stalled fetch fails instead of
		// hanging.
		assertTrue(added.await(10, TimeUnit.SECONDS));
		assertEquals(2, cache.listAllTiles().length);
		photos.clear();
		// Both tiles are now cached. The call returns two photos, and fetched stays at two, so no
		// tile was asked for again.
		cache.getObjects(null, SpatialBounds.fromXY(1, 1, 19, 9), photos, true, 0);
		assertEquals(2, photos.size());
		assertEquals(2, fetched.size());
		assertArrayEquals(new double[] {5, 5}, new double[] {fetched.get(0).getCenterX(), fetched.get(0).getCenterY()});
		// Closing empties the cache of all tiles.
		cache.close();
		assertEquals(0, cache.listAllTiles().length);
	}
}
