package com.torvibex.app.ext.feature_detection.boxes;

import java.util.ArrayList;
import java.util.List;

/**
 * Heights are binned into slices of fixed thickness, and the overall min and max are tracked.
 * centerZ is where the top and bottom searches begin.
 */
public class ZDistribution {
	
	private double sliceThickness;
	private List<ZSlice> slices;
	
	private double centerZ;
	private double minZ;
	private double maxZ;
	private int pointsCount;

	public ZDistribution(double centerZ, double sliceThickness) {
		this.sliceThickness = sliceThickness;
		this.slices = new ArrayList<ZSlice>();
		this.centerZ = centerZ;
		// Min and max start at centerZ, so the tracked range always includes it.
		this.minZ = centerZ;
		this.maxZ = centerZ;
		this.pointsCount = 1;
	}

	protected void add(double z) {

		pointsCount++;

		if(z < minZ)
			minZ = z;
		if(z > maxZ)
			maxZ = z;

		// A thickness of zero keeps only min and max, and then findTopZ and findBottomZ return
		// them.
		if(sliceThickness == 0)
			return;

		// A linear scan is done for each point, and the first slice accepting z wins.
		for(ZSlice slice : slices) {

			if(slice.isRangeZ(z, sliceThickness) ) {

				slice.add(z);

				return;
			}
		}
		
		// Create a new slice based on z
		
		double newMinZ = Math.floor(z / sliceThickness) * sliceThickness;
		
		ZSlice newSlice = new ZSlice(newMinZ);

		newSlice.add(z);
		
		slices.add(newSlice);
	}

	/**
	 * This is a selection sort by getZMin and costs O(n²). On cancel, the slices not yet moved are
	 * dropped.
	 */
	protected void orderSlicesByZ(BoxDetector boxDetector) {
		
		if(slices == null)
			return;

		List<ZSlice> list = new ArrayList<ZSlice>(slices);
		
		slices = new ArrayList<ZSlice>();

		while(!list.isEmpty() && !boxDetector.monitorStopOrCancel()) {
			ZSlice slice = findLowestSlice(list);
			slices.add(slice);
			list.remove(slice);
		}
	}

	/**
	 * Walks upward from the centre slice, counting only slices with more than slicePtsMin points.
	 * It stops at the first gap above gapMax, and a gapMax of 0 or less disables the stop.
	 */
	protected double findTopZ(int slicePtsMin, double gapMax) {
		
		if(slices == null || slices.isEmpty())
			return maxZ;
		
		// Find the slice containing the center Z 
		
		int index = sliceIndexAt(centerZ);
		
		// When no slice holds centerZ, the search starts at the middle slice.
		if(index == -1)
			index = slices.size() / 2;
		
		if(index < 0) {
			return BoxDetector.MISSING_VALUE;
		}
		
		// Find the first non-empty slice, moving upwards
		
		ZSlice slice = slices.get(index);
		
		while(slice.getCoordinateCount() == 0) {
			
			index++; // Move up to next slice
			
			if(slices.size() == index) // Didn't find a non-empty slice
				break;

			slice = slices.get(index); // Get next slice
		}
		
		if(slice.getCoordinateCount() == 0) { // Didn't find a non-empty slice
			return BoxDetector.MISSING_VALUE;
		}
		
		// Go up the sliced until the gap between slices is larger than the max gap

		for(int i=index; i < slices.size(); i++) {

			ZSlice top = slices.get(i);

			if(top.getCoordinateCount() > slicePtsMin) {

				// Example: accepted max 10.4, next min 11.2, gapMax 0.5. The gap of 0.8 returns
				// 10.4.
				double d = top.getMinZValue() - slice.getMaxZValue();

				if(gapMax > 0 && d > gapMax)
					return slice.getMaxZValue(); 

				slice = top;
			}
		}
		
		return slice.getMaxZValue(); 
	}

	/**
	 * This mirrors findTopZ, walking downward and returning a minimum.
	 */
	protected double findBottomZ(int slicePtsMin, double gapMax) {

		if(slices == null || slices.isEmpty())
			return minZ;
		
		// Find the slice containing the center Z 
		
		int index = sliceIndexAt(centerZ);
		
		if(index == -1)
			index = slices.size() / 2;
		
		if(index < 0) {
			return BoxDetector.MISSING_VALUE;
		}
		
		// Find the first non-empty slice, moving downwards
		
		ZSlice slice = slices.get(index);
		
		while(slice.getCoordinateCount() == 0) {
			
			index--; // Move down to next slice
			
			if(index < 0) // Didn't find a non-empty slice
				break;

			slice = slices.get(index); // Get next slice
		}
		
		if(slice.getCoordinateCount() == 0) { // Didn't find a non-empty slice
			return BoxDetector.MISSING_VALUE;
		}
		
		// Go down the sliced until the gap between slices is larger than the max gap

		for(int i=index; i >= 0; i--) {

			ZSlice bottom = slices.get(i);

			if(bottom.getCoordinateCount() > slicePtsMin) {

				double d = slice.getMinZValue() - bottom.getMaxZValue();

				if(gapMax > 0 && d > gapMax)
					return slice.getMinZValue(); 

				slice = bottom;
			}
		}

		return slice.getMinZValue(); 
	}

	/**
	 * Ties keep the earlier slice, and an empty list gives null.
	 */
	private static ZSlice findLowestSlice(List<ZSlice> list) {

		ZSlice lowest = null;

		for(ZSlice slice : list) {

			if(lowest == null) {
				lowest = slice;
				continue;
			}

			if(slice.getZMin() < lowest.getZMin())
				lowest = slice;
		}

		return lowest;
	}

	
	/**
	 * Bounds are inclusive, the first match in list order is returned, and -1 means no match.
	 */
	private int sliceIndexAt(double z) { // return the index of the slice containing z
		
		for(int i=0; i < slices.size(); i++) {
			
			ZSlice slice = slices.get(i);
			
			if(slice.getMinZValue() <= z && slice.getMaxZValue() >= z)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Both heights are clamped to the range of the first and last slice, which relies on the
	 * slices being ordered.
	 */
	protected int getPointsCount(double minHeight, double maxHeight) {
		
		if(slices == null || slices.isEmpty())
			return pointsCount;
		
		double min_z = slices.get(0).getMinZValue();
		double max_z = slices.get(slices.size()-1).getMaxZValue();
		
		if(minHeight < min_z)
			minHeight = min_z;
		if(maxHeight > max_z)
			maxHeight = max_z;

		int minHeightSlice = sliceIndexAt(minHeight);
		int maxHeightSlice = sliceIndexAt(maxHeight);
		
		// A height in a gap between slices is moved to the nearest slice inside the range.
		if(minHeightSlice == -1) {
			minHeightSlice = 0;
			while(minHeightSlice < slices.size() && slices.get(minHeightSlice).getMaxZValue() < minHeight)
				minHeightSlice++;
		}
		if(maxHeightSlice == -1) {
			maxHeightSlice = slices.size() - 1;
			while(maxHeightSlice >= 0 && slices.get(maxHeightSlice).getMinZValue() > maxHeight)
				maxHeightSlice--;
		}
		
		int count = 0;
		
		for(int i=minHeightSlice; i <= maxHeightSlice; i++) {
			
			ZSlice slice = slices.get(i);
			
			count += slice.getCoordinateCount();
		}
		
		return count;
	}
}
