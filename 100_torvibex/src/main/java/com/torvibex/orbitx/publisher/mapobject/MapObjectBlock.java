/*
 * Holds one map object with its block id, access time and two optional GL triangle pools for fill
 * and outline, which start null.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.rendergl.layer.ObjectPool;

import dalratra.mapping3d.sdk.viewer.MapObject;

public final class MapObjectBlock
{
	public String blockId;
	public MapObject mapObject;
	public double accessTime;

	public ObjectPool glFillTriangles;
	public ObjectPool glLineTriangles;
	
	public MapObjectBlock(String blockId, MapObject obj, double accessTime)
	{
		this.blockId = blockId;
		this.mapObject = obj;
		this.accessTime = accessTime;

		this.glFillTriangles = null;
		this.glLineTriangles = null;
	}

	/**
	 * Clears whichever pools exist; the pool references themselves are kept.
	 */
	public final void closeBlockData()
	{
		if (this.glFillTriangles != null)
			this.glFillTriangles.clearBlocks();
		
		if (this.glLineTriangles != null)
			this.glLineTriangles.clearBlocks();
	}
}
