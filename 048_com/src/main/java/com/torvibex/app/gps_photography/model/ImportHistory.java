package com.torvibex.app.gps_photography.model;

/**
 * This is a class to stock information of photographs import.
 *
 */
public class ImportHistory {
	
	/** Location of import */
	private String location;
	
	/**
	 * All files associated with an import.
	 * They are separated by ;
	 */
	private String associatedPictures;
	
	/**
	 * All files not associated with an import.
	 * They are separated by ;
	 */
	private String unassociatedPictures;
	
	/**
	 * Both lists start as empty strings, so the getters never return null unless a setter passes
	 * null.
	 */
	public ImportHistory(String location){
		this.location = location;
		this.associatedPictures = "";
		this.unassociatedPictures = "";
	}

	public String getLocation() {
		return location;
	}

	public String getAssociatedPictures() {
		return associatedPictures;
	}
	
	public String[] getNamePicturesAssociated(){
		// A blank list gives an empty array. Splitting it would give a single empty or blank name.
		if(associatedPictures.trim().length()==0){
			return new String[0];
		}else{
			// "a.jpg;b.jpg" gives two names. String.split drops trailing empty entries, so
			// "a.jpg;" gives one.
			return this.associatedPictures.split(";");
		}
	}

	public void setAssociatedPictures(String associatedPictures) {
		this.associatedPictures = associatedPictures;
	}

	public String getUnassociatedPictures() {
		return unassociatedPictures;
	}
	
	public String[] getNamePicturesUnassociated(){
		if(unassociatedPictures.trim().length()==0){
			return new String[0];
		}else{
			return this.unassociatedPictures.split(";");
		}
	}

	public void setUnassociatedPictures(String unassociatedPictures) {
		this.unassociatedPictures = unassociatedPictures;
	}
}
