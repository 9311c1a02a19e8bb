/*
 * Tile arithmetic for one fixed tiling scheme with CRS code 3395. Level L has 2^L tiles per axis,
 * each TILE_SIZE pixels wide, and its pixel size is a level-0 constant halved once per level. An
 * affine map takes level pixel coordinates to world coordinates, with y growing down in the image
 * and up in the world. Tile transforms are built on the level transform, and findTileExtent uses
 * its inverse to map world points to tile indices.
 */
package com.torvibex.plugin.tms.model;

import com.torvibex.tool.Transforms;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public final class WorldFormat {
	public final static String CRS="3395";
	public final static int TILE_SIZE=256;
	public final static double TILE_FSIZE=256;
	public final static int DEFAULT_LEVELS=19;
	
	private WorldFormat(){}
	
	public static int getTileCount(int level){
		return 1<<level;
	}

	public static double getLevelPixelSize(int level){
		return 156543.03392804097/(1<<level);
	}
	
	public static AffineTransform getLevelImageToWorld(int level){
		// Example: level 2 divides the level-0 value by 4, so a 256-pixel tile spans four times
		// fewer world units than at level 0.
		double ps=156543.03392804097/(1<<level);
		// The negative y scale flips the axis, and the translation puts image pixel (0,0) at the
		// world corner given by the last two arguments.
		return new AffineTransform(ps,0,0,-ps,-20037508.342789244,20037508.342789244);
	}

	public static AffineTransform getTileImageToWorld(int level, int tileX, int tileY){
		AffineTransform levelToWorld=getLevelImageToWorld(level);
		// Translating before any world mapping shifts the origin by whole tiles in pixel space, so
		// tile (2,1) starts at level pixel (512,256).
		levelToWorld.translate(tileX*TILE_FSIZE,tileY*TILE_FSIZE);
		return levelToWorld;
	}
	
	public static AffineTransform getLevelWorldToImage(int level){
		return Transforms.createInverse(getLevelImageToWorld(level));
	}
	
	public static Rectangle findTileExtent(int level, ArrayList<Point2D.Double> coordinates){
		Point2D.Double pt=new Point2D.Double(0,0);
		// The inverse maps world coordinates to level pixels, which are then divided by the tile
		// size.
		AffineTransform levelToWorld=getLevelWorldToImage(level);
		
		// The first coordinate seeds both the minimum and the maximum, so the list must hold at
		// least one point or get(0) throws.
		levelToWorld.transform(coordinates.get(0),pt);
		// The cast truncates toward zero, so pixel x 700 gives 700/256=2.73, which is tile 2.
		int minx=(int)(pt.getX()/TILE_FSIZE);
		int miny=(int)(pt.getY()/TILE_FSIZE);
		int maxx=minx;
		int maxy=miny;
		
		for (int i=1;i<coordinates.size();i++){
			levelToWorld.transform(coordinates.get(i),pt);
			int x=(int)(pt.getX()/TILE_FSIZE);
			int y=(int)(pt.getY()/TILE_FSIZE);
			if (x<minx) minx=x;
			if (y<miny) miny=y;
			if (x>maxx) maxx=x;
			if (y>maxy) maxy=y;
		}

		// The bounds are inclusive, so tiles 2 through 4 give a width of 3.
		return new Rectangle(minx,miny,maxx-minx+1,maxy-miny+1);
	}
}
