package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.photo.CustomLinkWithMap;
import com.torvibex.app.ext.inventory_suite.photo.FocusPhotoFunction;
import com.torvibex.app.ext.inventory_suite.photo.RemovePhotoFunction;
import com.torvibex.app.ext.inventory_suite.photo.ShowPhotoFunction;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * Het fotopaneel bevat alles dat te maken heeft met de fotos wat betreft inventarisatie.
 * Het linkt naar de PhotoBrowser van TorviBex. Maar 
 * er zijn ook 2 specifieke functies die wij nodig hebben.
 * <ul><li>FocusPhotoFunction : de kaart focussen op de positie waar de foto werd gemaakt</li>
 * <li>RemovePhotoFunction  : de foto verwijderen</li>
 * </ul>
 * 
 */
public class FotoPanel {

	//-------------------------------------
	// INSTANCE VARIABLEN
	//-------------------------------------

	private InventorySuiteClient client;
	/**
	 * Main panel
	 */
	private JPanel mainPanel;
	/**
	 * label
	 */
	private JLabel infoLabel;
	
	/**
	 * PHOTOBROWSER VAN TORVIBEX
	 */
	private PhotoBrowser photoBrowser;
	
	
	//---------------------------------------
	// FUNTIES
	//---------------------------------------
	
	private ShowPhotoFunction showPhotoFunction;
	private RemovePhotoFunction removePhotoFunction;
	private FocusPhotoFunction focusPhotoFunction;
	
	//----------------------------------
	// POPUPMENU
	//----------------------------------
	
	/**
	 * PopupMenu
	 */
	private JPopupMenu popupMenu;

	
	//---------------------------------------
	// CONSTRUCTOR
	//---------------------------------------
	
	/**
	 * constructor
	 * @param client_
	 */
	public FotoPanel(InventorySuiteClient client_){
		this.client = client_;
		
		// The browser must exist before the layout and the popup, because its component fills the
		// centre and its photo list receives the popup menu.
		photoBrowser = new PhotoBrowser(this.client.getDesktop());
		// The link object is not kept here; it is built with the same browser the panel shows.
		new CustomLinkWithMap(this.client,photoBrowser);
		

		//TITEL
		JPanel infoCriteriaesPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		infoCriteriaesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.panel.photo.label","Inventory item")+" : "));

		infoLabel = OrbitComponents.createLabel("");
		infoCriteriaesPanel.add(infoLabel);
		
		infoCriteriaesPanel.setBorder(new EmptyBorder(5,0,5,0));
		
		mainPanel = OrbitComponents.createPanel(new BorderLayout(5,0));
		mainPanel.add(infoCriteriaesPanel,BorderLayout.NORTH);
		
		mainPanel.add(photoBrowser.getComponent(),BorderLayout.CENTER);
		
		initPopupFunctions();
	}

	//-------------------------------------
	// UTILITAIR
	//-------------------------------------
	
	/**
	 * popup-functies toevoegen
	 */
	private void initPopupFunctions(){
		// The remove function is created here but left out of this first menu; it only appears
		// after setPopupMenu(true).
		popupMenu = OrbitComponents.createPopupMenu();
		photoBrowser.getPhotoList().setPopup(popupMenu);
		
		PhotoFunctionGroup photoFunctions = photoBrowser.getPhotoFunctionGroup();
		
		//Functies
		showPhotoFunction = new ShowPhotoFunction(photoFunctions);
		removePhotoFunction = new RemovePhotoFunction(photoFunctions,this);
		focusPhotoFunction = new FocusPhotoFunction(photoFunctions,this.client);
		
		//Voeg nu toe aan de popupmenu
		List<I_PhotoFunction> functies = new ArrayList<I_PhotoFunction>();
		functies.add(showPhotoFunction);
		functies.add(focusPhotoFunction);
		for (I_PhotoFunction photoFunction : functies){
			photoFunction.addToPopup(popupMenu);	
		}
	}
	
	/**
	 * Label instellen
	 * @param s1 : tekst 1
	 * @param s2 : tekst 2
	 */
	public void setLabelPanel(String s1,String s2){
		// A null s1 shows "-" whatever s2 is. Otherwise both are joined by a space, so "Tree",null
		// gives "Tree null".
		if (s1==null){
			infoLabel.setText("-");
		}else{
			infoLabel.setText(s1+" "+s2);
		}
		infoLabel.repaint();
	}
		
	/**
	 * Popup instellen
	 * @param bClosable : afhankelijk van deze variabele worden knoppen al dan niet getoond
	 */
	public void setPopupMenu(boolean bClosable){
		//popupmenu ledigen
		popupMenu.removeAll();
		
		//Weer toevoegen aan de popupmenu
		List<I_PhotoFunction> functies = new ArrayList<I_PhotoFunction>();
		// The menu is rebuilt after removeAll, so the order is always show, then remove when
		// bClosable is set, then focus, whatever the previous state was.
		functies.add(showPhotoFunction);
		if (bClosable){
			functies.add(removePhotoFunction);
		}
		functies.add(focusPhotoFunction);
		
		for (I_PhotoFunction photoFunction : functies){
			photoFunction.addToPopup(popupMenu);	
		}
		// The items changed, so the menu is laid out and painted again.
		popupMenu.revalidate();
		popupMenu.repaint();
	}
	
	/**
	 * Voorziet de directory van de Photos
	 */
	public void setDirectory(File file){
		// A null file is logged as "null" before it is passed to the browser.
		Message.print("FotoPanel","Directory with photos/cyclos : "+file);
		this.photoBrowser.setDirectory(file);
	}
	
	/**
	 * Get Directory
	 * @return Directory file
	 */
	public File getDirectory(){
		return this.photoBrowser.getDirectory();
	}
	
	
	//-------------------------------------
	// GETTERS
	//-------------------------------------
	/**
	 * Fotobrowser
	 * @return photoBrowser
	 */
	public PhotoBrowser getPhotoBrowser(){
		return this.photoBrowser;
	}
	
	/**
	 * Commponent
	 * @return component
	 */
	public JComponent getComponent(){
		return this.mainPanel;
	}
	
	/**
	 * Applicatiecontrole
	 * @return applicatie
	 */
	public InventorySuiteClient getClient(){
		return this.client;
	}
	
}
