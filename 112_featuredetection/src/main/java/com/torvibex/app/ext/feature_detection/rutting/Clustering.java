package com.torvibex.app.ext.feature_detection.rutting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups the rutting cells of the grid maps: touching cells (also diagonally) whose angle reaches
 * the rutting angle form one cluster.
 */
public class Clustering {

	/**
	 * @param grids the grid maps
	 * @param clusters receives the clusters
	 * @param detector the detector, with the rutting angle
	 */
	protected static void clusterRuttingAreas(List<GridMap> grids, List<RuttingCluster> clusters, RuttingDetector detector) {
		double minAngle = detector.params._rutting_minAngle;
		for (GridMap map : grids) {
			GridMap.GridCell[][] grid = map.grid;
			if (grid == null) continue;
			boolean[][] seen = new boolean[grid.length][];
			for (int r = 0; r < grid.length; r++) seen[r] = new boolean[grid[r].length];
			for (int r = 0; r < grid.length; r++) {
				for (int c = 0; c < grid[r].length; c++) {
					if (seen[r][c] || !isRutting(grid, r, c, minAngle)) continue;
					/* Step: flood fill over touching rutting cells. */
					List<GridMap.GridCell> cells = new ArrayList<GridMap.GridCell>();
					ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
					queue.add(new int[] {r, c});
					seen[r][c] = true;
					while (!queue.isEmpty()) {
						int[] rc = queue.poll();
						cells.add(grid[rc[0]][rc[1]]);
						for (int dr = -1; dr <= 1; dr++) {
							for (int dc = -1; dc <= 1; dc++) {
								int nr = rc[0] + dr, nc = rc[1] + dc;
								if (nr < 0 || nr >= grid.length || nc < 0 || nc >= grid[nr].length || seen[nr][nc]) continue;
								if (!isRutting(grid, nr, nc, minAngle)) continue;
								seen[nr][nc] = true;
								queue.add(new int[] {nr, nc});
							}
						}
					}
					clusters.add(new RuttingCluster(cells));
				}
			}
		}
	}

	private static boolean isRutting(GridMap.GridCell[][] grid, int r, int c, double minAngle) {
		GridMap.GridCell cell = grid[r][c];
		return cell != null && !cell.isNull() && cell.getAngle() >= minAngle;
	}
}
