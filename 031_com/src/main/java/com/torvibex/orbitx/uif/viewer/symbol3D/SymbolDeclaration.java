package com.torvibex.orbitx.uif.viewer.symbol3D;

/**
 * What a {@link SymbolFactory} offers before a symbol is loaded: its id, name, the file holding
 * the model and the address of a thumbnail image.
 */
public class SymbolDeclaration {
	private final String id;
	private final String name;
	private final String file;
	private final String thumbnail;

	/**
	 * @param id the id of the symbol in its factory
	 * @param name the name shown to the user
	 * @param file the file of the model, as known to the factory
	 * @param thumbnail the address (URI) of a thumbnail image, or null
	 */
	public SymbolDeclaration(String id, String name, String file, String thumbnail) {
		this.id = id;
		this.name = name;
		this.file = file;
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the id of the symbol in its factory
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name shown to the user
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the file of the model, as known to the factory
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @return the address (URI) of a thumbnail image, or null
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	@Override
	public String toString() {
		return "SymbolDeclaration[" + id + ", " + name + "]";
	}
}
