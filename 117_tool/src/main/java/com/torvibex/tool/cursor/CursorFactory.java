package com.torvibex.tool.cursor;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Builds AWT cursors from images. Every failure path returns the caller's default cursor, which
 * may be null.
 */
public final class CursorFactory {
	
	/**
	 * Cette méthode retourne un curseur créé à partir de la configuration fournie
	 * 
	 * @param cursorBaseName
	 * @return
	 */
	public static Cursor create(String cursorBaseName) {
		return create(cursorBaseName, null);
	}
	
	/**
	 * Cette méthode retourne un curseur créé à partir de la configuration fournie
	 * 
	 * @param cursorBaseName
	 * @param defCursor
	 * @return
	 */
	public static Cursor create(String cursorBaseName, Cursor defCursor) {
		try {
			// recherche de l'imagette du curseur dans le fichier de configuration
			String imageName = Settings.getLanguage(cursorBaseName + ".image");
			
			// création du curseur à partir de l'imagette
			Cursor cursor;
			Image image = Resources.getImage(imageName);
			if ( image == null ) {
				// When no image name is configured, nothing is logged. Only a named image that
				// cannot be loaded is reported.
				if (imageName != null )
					Message.printError("CursorFactory", "Cursor image '" + imageName + "' not found");
				cursor = defCursor;
			}
			else {
				// récupération des positions X et Y du pointeur
				String str = Settings.getLanguage(cursorBaseName + ".hotspot.x", "10").trim();
				int curHotSpotX = Numbers.getInteger(str, 10); // default to 10
				str = Settings.getLanguage(cursorBaseName + ".hotspot.y", "10").trim();
				int curHotSpotY = Numbers.getInteger(str, 10); // default to 10
				String description = Settings.getLanguage(cursorBaseName + ".description", "cursor"); // default to 'cursor'
	
				// création du curseur
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(curHotSpotX, curHotSpotY),	description);
	
				// si le curseur n'a pas été créé, alors prendre le curseur par défaut
				if ( cursor == null )
					cursor = defCursor;
			}
			return cursor;
	
		}
		catch (Exception e) {
			// Any exception in lookup, parsing or creation is logged, and the default cursor is
			// returned instead, so callers never see an exception.
			Message.printError("CursorFactory", e, "Error while loading cursor '" + cursorBaseName + "'");
			return defCursor;
		}
	}
	
	/**
	 * Cette méthode retourne un curseur créé à partir de l'imagette et des paramètres fournis
	 * 
	 * @param imageFilename le nom de l'image contenant le pointeur
	 * @param defCursor curseur par défaut à utiliser si le curseur n'a pas pu être créé
	 * @param cursorDescription la description du curseur
	 * @return
	 */
	public static Cursor create(String imageFilename, Cursor defCursor, String cursorDescription) {
		// The hot spot defaults to pixel (10, 10).
		return create(imageFilename, defCursor, cursorDescription, 10);
	}
	
	/**
	 * Cette méthode retourne un curseur créé à partir de l'imagette et des paramètres fournis
	 * 
	 * @param imageFilename le nom de l'image contenant le pointeur
	 * @param defCursor curseur par défaut à utiliser si le curseur n'a pas pu être créé
	 * @param cursorDescription la description du curseur
	 * @param hotSpot l'indice du pixel qui sera considéré comme la position du curseur
	 * @return
	 */
	public static Cursor create(String imageFilename, Cursor defCursor, String cursorDescription, int hotSpot) {
		// The single hotSpot value is used for both x and y, so the point always lies on the
		// diagonal, e.g. 4 gives (4, 4).
		try {
			// création du curseur à partir de l'imagette
			Cursor cursor;
			Image image = Resources.getImage(imageFilename);
			if ( image == null ) {
				if (imageFilename != null )
					Message.printError("CursorFactory", "Cursor image '" + imageFilename + "' not found");
				cursor = defCursor;
			}
			else {
				// création du curseur
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(hotSpot, hotSpot),	cursorDescription);
	
				// si le curseur n'a pas été créé, alors renvoyer le curseur par défaut
				if ( cursor == null )
					cursor = defCursor;
			}
			return cursor;
	
		}
		catch (Exception e) {
			// As above, any failure is logged and the default cursor is returned.
			Message.printError("CursorFactory", e, "Error while loading cursor '" + imageFilename + "'");
			return defCursor;
		}
	}
	
/****************************************************************************************************
    ******************************************* Constructeurs ******************************************
    ****************************************************************************************************/	

	private CursorFactory() {
		// Class should not be instantiated
	}


	
}
