package com.torvibex.orbitx.server.iosx.wms.v1_1_1;

import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A convenient class relative to WMS exceptions (3 exceptions are possible for the XML
 * exception reports, images with the error drawn in and blank images).
 * 
 */    
public final class Exceptions
	{
	public final static String ERROR_InvalidFormat = "InvalidFormat";
	public final static String ERROR_InvalidSRS = "InvalidSRS";
	public final static String ERROR_LayerNotDefined = "LayerNotDefined";
	public final static String ERROR_StyleNotDefined = "StyleNotDefined";
	
	public final static String ERROR_LayerNotQueryable = "LayerNotQueryable";
	public final static String ERROR_CurrentUpdateSequence = "CurrentUpdateSequence";
	public final static String ERROR_InvalidUpdateSequence = "InvalidUpdateSequence";
	public final static String ERROR_MissingDimensionValue = "MissingDimensionValue";
	public final static String ERROR_InvalidDimensionValue = "InvalidDimensionValue";
	
	public final static String DEFAULT_FORMAT = "application/vnd.ogc.se_xml";
	
	/**
	 * Get the format to use for the requested problem format.
	 * 
	 * @param format     Error return format. Can be one of the short names "xml",
	 *                    "inimage" or "blank", or a mime-type such
	 *                    as "application/vnd.ogc.se_xml".  If the format
	 *                    is not given, "application/vnd.ogc.se_xml" is returned.
	 * @return The mime-type for a short name, otherwise the given format.
	 */
	public static String getFormat(String format)
		{
		// A null format falls back to the XML exception report, the same value as DEFAULT_FORMAT.
		String sem = "application/vnd.ogc.se_xml";
		if (format == null)	{
			return sem;
			}
		// Short names match in any case. Any other value, including an unknown one, is returned
		// unchanged, so callers get either a known MIME type or the client's own string.
		if (format.equalsIgnoreCase("xml")) {
			sem = "application/vnd.ogc.se_xml";
			}
		else if (format.equalsIgnoreCase("inimage")) {
			sem = "application/vnd.ogc.se_inimage";
			}
		else if (format.equalsIgnoreCase("blank")) {
			sem = "application/vnd.ogc.se_blank";
			}

		else {
			// Assume it is already a mime-type
			sem = format;
			}
		return sem;
		}

	/** Returns true if the error is in an image.
	@param format The format requested by the client, as a MIME-type
	*	such as "application/vnd.ogc.se_inimage".
	*/
	public static boolean isOnMap(String format) {
		// Matching is exact and case-sensitive, so pass the result of getFormat rather than a
		// short name. A null format throws NullPointerException.
		if (format.equals("application/vnd.ogc.se_inimage")
			|| format.equals("application/vnd.ogc.se_blank"))
			{ return true; }
		return false;
		}

	/**
	 * Return a byte array for the error.  If the format is
	 * application/vnd.ogc.se_xml, an XML exception report is generated;
	 * for any other format an empty array is returned.
	 * 
	 * @param format     Error return format, a mime-type such as "application/vnd.ogc.se_xml".
	 * @param errorCode  The ErrorCode or null if the code is not specified.
	 * @param messageText  The message to return to the user.
	 * @return Array of bytes sent to the client
	 */
	public static byte[] getErrorReport(String format, String errorCode, String messageText)
		throws Exception {
		// Return XML report here -> Send "text/xml" as MIME type
		if (format.equals("application/vnd.ogc.se_xml")) {
			// The bytes below are encoded with this same charset, so the XML declaration always
			// names the encoding actually used.
			String encoding = "UTF-8";
			StringBuffer error = new StringBuffer();
			error.append("<?xml version='1.0' encoding=\"" + encoding
				+ "\" standalone=\"no\" ?>\r\n");
			error.append("<!DOCTYPE ServiceExceptionReport SYSTEM \""
				+ "http://www.digitalearth.gov/wmt/xml/exception_1_1_0.dtd\">\r\n");
			error.append("<ServiceExceptionReport version=\""
				+ "1.1.0" + "\">\r\n");
			// Without a code, the ServiceException element carries no code attribute.
			if (errorCode == null) {
				error.append("<ServiceException>\r\n");
				}
			else {
				error.append("<ServiceException code=\"" + escapeXml(errorCode)
					+ "\">\r\n");
				}
			error.append(escapeXml(messageText) + "\r\n");
			error.append("</ServiceException>\r\n");
			error.append("</ServiceExceptionReport>");
			byte[] ret = error.toString().getBytes(encoding);
			return ret;
			}
		else {
			// Non-XML formats give an empty array because the image formats are drawn by
			// showErrorOnMap instead.
			byte[] data = new byte[0];
			return data;
			}
		}

	/** Escapes the XML special characters of a text; null gives "null". */
	private static String escapeXml(String text) {
		// Only these four characters are replaced, and '"' must stay among them because the code
		// attribute is double-quoted. Example: a<"b" becomes a&lt;&quot;b&quot;.
		if (text == null) {
			return "null";
			}
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(ch);
				}
			}
		return escaped.toString();
		}

	/**
	 * Shows an error message on a map.
	 * @param format The format requested by the client, as a MIME-type
	 *	such as "application/vnd.ogc.se_blank".
	 * @param errorCode The code of the error, such as "InvalidSRS".  Can be null.
	 * @param message   The message associated with this error (may be seen by the user).
	 * @param pixels Array of pixels of the image buffer
	 * @param width Width of the image
	 * @param height Height of the image
	 * @param bgColor Background colour in blank background mode
	*/
	public static void showErrorOnMap(String format, String errorCode, String message,
		int[] pixels, int width, int height, Color bgColor) throws Exception {

		// Determine if blank background is requested
		if (format.equals("application/vnd.ogc.se_blank")) {
			// Blank mode overwrites the first width*height entries, so pixels must hold at least
			// that many. Other formats keep the existing map and draw over it.
			int bgC = bgColor.getRGB();
			int pixNb = width*height;
			for (int i = 0; i < pixNb; i++) {
				pixels[i] = bgC;
				}
			}

		int fontSize = 12;

		// Build the message text.
		String logMsg = "";
		// Example: code "InvalidSRS" and message "bad CRS" give "InvalidSRS : bad CRS".
		if (errorCode == null)
			{ logMsg = message; }
		else
			{ logMsg = errorCode + " : " + message; }

		// Print the message directly in the buffer image
		BufferedImage bufferedImage =
			BufferedImageFactory.createARGBInt(width, height, pixels, false);

		Graphics2D g2D = bufferedImage.createGraphics();
		Font font = new Font("SansSerif", Font.BOLD, fontSize);

		TextLayout text_layout =
			new TextLayout(logMsg, font, g2D.getFontRenderContext());

		// Locates the text to be outputted
		Rectangle2D rect = text_layout.getBounds();
		// Centres the text horizontally: a width of 200 and a text width of 80 give xx = 60. yy is
		// used as the baseline, so a height of 100 and a text height of 10 give yy = 45, and the
		// text sits just above the centre.
		float xx = (float)(0.5*(width - rect.getWidth()));
		float yy = (float)(0.5*(height - rect.getHeight()));

		// A box with a 3-pixel margin, extending upward from the baseline yy. It is filled with
		// the graphics' current colour before any colour is set.
		Rectangle2D.Double rectAround = new Rectangle2D.Double(
			xx-3, yy-rect.getHeight()-3, rect.getWidth()+6, rect.getHeight()+6);

		g2D.fill(rectAround);
		g2D.setColor(Color.white);

		// Output the text
		g2D.setColor(Color.red);
		text_layout.draw(g2D, xx, yy);
		// Drawing goes straight into pixels through the buffered image. The Graphics2D is released
		// once the text is drawn.
		g2D.dispose();
		}

	}
