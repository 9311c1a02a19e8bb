/*
 * Reads the default values of a renderer's named parameters from a modifier set and turns them
 * into values the KML writer uses. These are visibility flags, colors with alpha, a line width,
 * the label's source attribute and symbol names. Each getter looks up a ParameterDescription by
 * name on the renderer and asks the ModifierSet for its default value, so results depend on the
 * renderer declaring that name. getSymbol rasterizes a library symbol into PNG bytes for icon
 * styles.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.IconRenderer;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.generic.Triplet;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperIntArray;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Properties;

public class LegendUtil
{
	public static boolean isIconRenderer(Renderer r)
	{
		return r instanceof IconRenderer;
	}

	public static boolean isImageRenderer(Renderer r)
	{
		return r instanceof ImageRenderer;
	}

	public static boolean isPathRenderer(Renderer r)
	{
		return r instanceof PathRenderer;
	}

	public static boolean isPointRenderer(Renderer r)
	{
		return r instanceof PointRenderer;
	}

	public static boolean isTextRenderer(Renderer r)
	{
		return r instanceof TextRenderer;
	}

	public static Boolean getBasicVisibility(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription basicVisibilityPD = renderer.getParameterManager().find("Visibility");
		Integer basicVisibility = (Integer) ms.getDefaultValue(basicVisibilityPD);

		// Visibility is stored as an integer; only 1 counts as visible and any other value as
		// hidden.
		return basicVisibility == 1 ? true : false;
	}

	public static Boolean getOutlineVisibility(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription outlineVisibilityPD = renderer.getParameterManager().find("Outline.Visibility");
		Integer outlineVisibility = (Integer) ms.getDefaultValue(outlineVisibilityPD);

		return outlineVisibility == 1 ? true : false;
	}

	public static Color getOutlineColor(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription outlineColorPD = renderer.getParameterManager().find("Outline.Color");
		ParameterDescription transparencyPD = renderer.getParameterManager().find("Outline.Transparency");

		Color color = (Color) ms.getDefaultValue(outlineColorPD);
		Double transparency = (Double) ms.getDefaultValue(transparencyPD);

		// The transparency double is scaled straight to the alpha channel, so 0.5 gives alpha 127
		// and 1.0 gives 255.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (transparency * 255));
	}

	public static Double getOutlineWidth(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription outlineWidthPD = renderer.getParameterManager().find("Outline.Width");

		// The stored width is used only when its unit is POINT; any other unit yields a fixed
		// width of 2.0.
		if ("POINT".equals(outlineWidthPD.getValueUnit()))
		{
			return (Double) ms.getDefaultValue(outlineWidthPD);
		}

		return 2.0;
	}

	public static Boolean getFillVisibility(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription fillVisibilityPD = renderer.getParameterManager().find("Fill.Visibility");
		Integer fillVisibility = (Integer) ms.getDefaultValue(fillVisibilityPD);

		return fillVisibility == 1 ? true : false;
	}

	public static Color getFillColor(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription fillColorPD = renderer.getParameterManager().find("Fill.Color");
		ParameterDescription fillColorTransPD = renderer.getParameterManager().find("Fill.ColorTransparency");
		ParameterDescription fillTransPD = renderer.getParameterManager().find("Fill.Transparency");

		Color fillColor = (Color) ms.getDefaultValue(fillColorPD);
		Double fillColorTrans = (Double) ms.getDefaultValue(fillColorTransPD);
		Double fillTrans = (Double) ms.getDefaultValue(fillTransPD);

		// The two factors are multiplied and capped at 1 before scaling, so 0.8 and 0.5 give 0.4,
		// which is alpha 102.
		return new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), (int) (Math.min(1, fillColorTrans * fillTrans) * 255));
	}

	public static String getTextAttributeSetName(Renderer renderer, ModifierSet ms)
	{
		// The label source comes from the attribute query of the Text.Text modifier; without that
		// modifier or without a query the result is null.
		Modifier m = ms.find("Text.Text", null);
		if (m == null)
		{
			return null;
		}
		if (m.getAttributeQuery() == null)
		{
			return null;
		}

		return m.getAttributeQuery().getAttributeSetName();
	}

	public static String getTextAttributeName(Renderer renderer, ModifierSet ms)
	{
		Modifier m = ms.find("Text.Text", null);
		if (m == null)
		{
			return null;
		}
		if (m.getAttributeQuery() == null)
		{
			return null;
		}

		// Only the first selection of the query supplies the attribute name.
		return m.getAttributeQuery().getSelection(0).getName();
	}

	public static String getPointSymbolLibrary(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription symbolLibraryPD = renderer.getParameterManager().find("Symbol.Library");
		return (String) ms.getDefaultValue(symbolLibraryPD);
	}

	public static String getPointSymbolName(Renderer renderer, ModifierSet ms)
	{
		ParameterDescription symbolNamePD = renderer.getParameterManager().find("Symbol.Name");
		return (String) ms.getDefaultValue(symbolNamePD);
	}

	/**
	 * Returns PNG bytes, or null when library or name is null or the symbol cannot be found. A
	 * given size makes a square image of that side. With a null size, an IMAGE symbol takes its
	 * image_width and image_height properties, and any other symbol stays 32 by 32.
	 */
	public static byte[] getSymbol(String library, String name, Integer size, Color fgc, Color bgc) throws Exception
	{
		if (library == null || name == null)
		{
			return null;
		}

		SymbolLibraryWrapper slw = SymbolLibraryManager.findLibrary(library);
		Symbol s = null;
		if (slw != null)
		{
			s = slw.getLibrary().findSymbol(name);
		}

		if (slw == null || s == null)
		{
			Message.print("LegendUtil", "Cannot find symbol '" + name + "' in library '" + library + "'");
			return null;
		}

		Integer width = 32;
		Integer height = 32;
		Color transparentColor = new Color(0, 0, 0, 0);

		if (fgc == null)
		{
			fgc = Color.BLACK;
		}
		if (bgc == null)
		{
			bgc = Color.WHITE;
		}

		if (size == null)
		{
			if (s.getType().equals("IMAGE"))
			{
				Rectangle2D r = new Rectangle2D.Float(0, 0, Numbers.getFloat(s.getProperty("image_width"), 0), Numbers.getFloat(s.getProperty("image_height"), 0));

				width = (int) r.getWidth();
				height = (int) r.getHeight();
			}
		}
		else
		{
			width = height = (int) size;
		}

		// The larger side is the scale factor, so one symbol unit spans the whole longer side of
		// the image.
		Integer rs = Math.max(width, height);
		int[] pixels = new int[(int) width * (int) height];

		BufferedImage image = BufferedImageFactory.createARGBInt(width, height, pixels, true);

		Graphics2D g = image.createGraphics();

		{
			// Clear background
			Composite c = g.getComposite();
			// The SRC composite writes the transparent color as is instead of blending it, so
			// every pixel starts with alpha 0.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
			g.setPaint(transparentColor);
			g.fillRect(0, 0, width, height);
			g.setComposite(c);
		}

		// Moving the origin to the center and flipping y lets the symbol draw around (0,0) with y
		// pointing up. For 32 by 32 the origin is pixel (16,16) and one unit is 32 pixels.
		g.translate((int) width / 2, (int) height / 2);
		g.scale(rs, -rs);

		ViewGraphics graph = new ViewGraphics(g);

		s.render(graph, fgc, bgc, new HashMap<String, Object>());

		g.dispose();

		// The pixels array given to the image factory is the data later handed to the PNG writer.
		Triplet imageData = new Triplet(pixels, width, height);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int[] data = (int[]) imageData.getElement0();
		int iwidth = (Integer) imageData.getElement1();
		int iheight = (Integer) imageData.getElement2();

		// The file name only selects a writer by its extension. If no writer can stream PNG,
		// nothing is written and an empty byte array is returned.
		I_ImageWriter imageWriter = ImageWriteManager.createWriter("dummy.png");
		if (imageWriter != null && imageWriter.canWriteStream("png"))
		{
			WrapperIntArray image2 = new WrapperIntArray(data, iwidth, iheight);

			Properties properties = new Properties();
			properties.setProperty("type", "png");
			ImageWriteManager.setTransparentColor(properties, transparentColor);

			WriteStatus rc = imageWriter.writeStream(out, image2, properties, null);
			if (rc == null)
			{
			}
		}

		out.close();

		return out.toByteArray();
	}
}
