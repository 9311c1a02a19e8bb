package com.torvibex.orbitx.driver.collada;

import dorvotro.LibraryGeometries;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import org.w3c.dom.Document;

/**
 * 
 * Cette classe lit le modèle, les objets étant lus indépendamment
 *
 */
final class ModelReader {
	/**
	 * This single shared definition is used by both the structure buffer and the content model, so
	 * the two always match.
	 */
	private static ModelDefinition definition =
		ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[]{ObjectReader.attributeSet});

	
	private ModelReader(){
		
	}
	
	
	/**
	 * 
	 * @return la description du modèle
	 */
	static ModelDefinition getDefinition() {
		return definition;
	}
	
	/**
	 * 
	 * @param resourceName Le fichier à lire
	 * @return Le modèle
	 * @throws Exception
	 */
	static Model readModel(String resourceName) throws Exception {
		// Chargement du document
		Document xmlDocument = ColladaReader.openDocument(resourceName);	
		LibraryGeometries geometriesLibrary = ColladaReader.readDocument(xmlDocument);
		Model model = Model.create(definition);
		int numberObject = ColladaReader.countObjects(geometriesLibrary);
		// Objects are added in global index order. Each index must stay below the countObjects
		// total for getObject to find a geometry.
		for(int i=0; i<numberObject; i++){
			model.addObject(ObjectReader.getObject(i, geometriesLibrary), true);
		}
		return model;
		
	}
}
