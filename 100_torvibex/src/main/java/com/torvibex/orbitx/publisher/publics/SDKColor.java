/*
 * Wraps the SDK viewer Color in a holder; wrap and unwrap pass null through as null.
 */
package com.torvibex.orbitx.publisher.publics;

import dalratra.mapping3d.sdk.viewer.Color;

public class SDKColor
{
	public Color color;
	
	private SDKColor(Color color)
	{
		this.color=color;
	}
	
	public static SDKColor wrap(Color color2)
	{
		if(color2==null) return null;
		return new SDKColor(color2);
	}

	public static Color unwrap(SDKColor color)
	{
		if(color==null) return null;
		return color.color;
	}

	/**
	 * Builds a new SDK color from its four channels and wraps it.
	 */
	public static SDKColor fromRGBA(int red,int green,int blue,int alpha)
	{
		Color color2 = Color.fromRGBA(red,green,blue,alpha);
		return new SDKColor(color2);
	}
}
