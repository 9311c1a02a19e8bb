/*
 * Turns external pixel annotations into PixelDetectionObject groups, one per photo, and hands them
 * to ImagePixelWriter or returns them. Sources are local CSV or XML files holding either points
 * (option 0) or boxes (option 1), Insight 2D-box XML, asset snapshots and pixels-not-converted
 * files. Each reader keeps a HashMap from a photo key to its object. The first row for a photo
 * resolves it, either by a data-set search (Panorama before Planar) or by a path lookup, and later
 * rows only append coordinates or rectangles. The map values are then flattened in HashMap order,
 * which is unspecified. Photos resolve only for projects whose type is a LocalProject.
 */
package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.detection.detector.pixels.PixelGenericImport;
import com.torvibex.detection.detector.pixels.PixelUtil;
import com.torvibex.detection.detector.pixels.PixelsNotConverted;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Import pixel objects (coordinates or/and rectangles).
 */
final class ImagePixelImport {

	/**
	 * Log tag passed to every Message call in this class, so all output of these importers can be
	 * filtered together.
	 */
	private static final String TAG = "ImagePixelImport";

	
	
//	       P I X E L   O B J E C T S
//------------------------------------------------

	/**
	 * Get pixel-annotations from local CSV file.
	 * 
	 * @param project Project instance.
	 * @param sourceOption 0 = pixel-coordinates, 1 = pixel-rectangles
	 * @param file The local file.
	 * @return PixelDetectionObject[] or null on error.
	 */
	private static PixelDetectionObject[] getPixelObjectsFromCsvFile(Project project,
			int sourceOption,File file) {
	
		// Declared outside the try so that the catch block can still close the table if an
		// exception escapes after the table was opened.
		I_Table readTable = null;
		try {
			Message.print(TAG,"Get pixel objects with local CSV file '"
					+file.getAbsolutePath()+"' (source-option="+sourceOption+")");
			
			// Groups rows by orbit key, built by PixelUtil.getOrbitKey from camera name and file
			// name. The first row of a photo creates its PixelDetectionObject after a data-set
			// lookup, and each later row with the same key only appends to it, so the search runs
			// once per photo.
			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
	
			// A table that can't be opened yields an empty array, while an exception anywhere
			// below yields null; importPixelObjects treats both as nothing found and retries with
			// the other option.
			if ((readTable=TableManager.openReadTable(file.getAbsolutePath()))==null) {
				Message.printWarning(TAG,"Can't open local file!");
				return new PixelDetectionObject[0];
			}
			
			// has absolute pixel-values?
			// 
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(project.getProjectDirectory(),true);
			// This flag is later passed to PixelGenericImport.getX/getY together with each photo's
			// dimension, which decides how the numbers in the file become pixel positions in the
			// header branch.
			Message.print(TAG,"Absolute pixel values? --> "+absolutePixelValues);
			
			// get data-sets of the project (if any)
			// 
			I_DataSet panoramaDataSet = project.getDataSet("Panorama");
			// Either data set may be null. findPhotoObjectInDataSet returns null for a null data
			// set, so a project with only one of them still works, and the Panorama set is always
			// searched before the Planar one.
			I_DataSet planarDataSet = project.getDataSet("Planar");
			
			// Chooses between two layouts. With headers, the required columns are found by name
			// and parsed as doubles scaled by getX/getY. Without headers, they come from
			// configured indexes and are parsed as raw integers.
			boolean hasFileHeaders = PixelGenericImport.hasLocalFileHeaders(file);
			Message.print(TAG,"Has headers? "+hasFileHeaders);
			
			// with headers
			//
			if (hasFileHeaders) {
			
				String[] columnNames;
				// Column names come from the table itself. An empty or absent header row ends the
				// import with an empty array, and the table is closed first because this early
				// return skips the close at the end.
				if((columnNames=PixelGenericImport.getColumnNames(readTable))==null ||
						columnNames.length==0) {
					Message.printWarning(TAG,"No column names!");
					readTable.close();
					return new PixelDetectionObject[0];
				}
				
				String[] hasColumnNames;
				// Returns the required column names for the option, in the order read below. Its
				// length (3 or 4 for points, 5 or 6 for boxes) tells whether a camera-name column
				// is present.
				if ((hasColumnNames=PixelGenericImport.hasRequiredColumnNames(sourceOption,columnNames,file))==null) {
					Message.printWarning(TAG,"No required column names!");
					readTable.close();
					return new PixelDetectionObject[0];
				}
				int hasSize = hasColumnNames.length;
				Message.print(TAG,"Number of required column names = "+hasSize);
				for (int i = 0; i < hasSize; i++) {
					Message.print(TAG,"Required column name = "+hasColumnNames[i]);
				}
				
				// All records are read up front so that optional tags and attributes can use every
				// column, not only the filtered ones. Entry n is paired with the nth row of the
				// filtered query, so both must come back in the same order and count.
				ArrayList<Object[]> recordList = PixelGenericImport.getAllDataRecords(readTable,columnNames);
				Message.print(TAG,"Number of data-records : "+recordList.size());
				
				if (sourceOption==1) /* pixel-rectangles */ {
					
					int n = 0;
					// The ColumnFilter restricts the result to the required columns, so
					// getString(1) is the first required column, getString(2) the second, and so
					// on, wherever those columns sit in the file.
					I_QueryResult results = readTable.query(0,new ColumnFilter(hasColumnNames),null,null);
					while(results.next()) {
					
						Object[] values = recordList.get(n); n++;
					
						String orbitFileName = null;
						String orbitCameraName = null;
						// -1 means not set. It is also the fallback given to Numbers.getDouble,
						// and if hasSize is neither 5 nor 6 all four stay -1 so the row is skipped
						// by the check below.
						double p1 = -1;
						double p2 = -1;
						double p3 = -1;
						double p4 = -1;
					
						/*
						 * File-name | Minimum x | Minimum y | Maximum x | Maximum y
						 */
						if (hasSize==5) {
						
							orbitFileName = results.getString(1);
							p1 = Numbers.getDouble(results.getString(2),-1);
							p2 = Numbers.getDouble(results.getString(3),-1);
							p3 = Numbers.getDouble(results.getString(4),-1);
							p4 = Numbers.getDouble(results.getString(5),-1);
							
						/*
						 * File-name | Camera-name | Minimum x | Minimum y | Maximum x | Maximum y
						 */						
						} else if (hasSize==6) {
						
							orbitFileName = results.getString(1);
							orbitCameraName = results.getString(2);
							p1 = Numbers.getDouble(results.getString(3),-1);
							p2 = Numbers.getDouble(results.getString(4),-1);
							p3 = Numbers.getDouble(results.getString(5),-1);
							p4 = Numbers.getDouble(results.getString(6),-1);
						}

						// A missing file name or any negative corner drops the row without a
						// warning. For example, a row for 'a.jpg' with min x -5 adds nothing and
						// doesn't reach the data-set search.
						if (orbitFileName==null || (p1<0) || (p2<0) || (p3<0) || (p4<0)) {
							continue;
						}
					
						// get pixel-object (if any)
						String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
						PixelDetectionObject pixelObject;
						// For a known photo, the rectangle reuses the image file name and
						// dimension resolved for that photo's first row, and the loop moves on
						// without another data-set search.
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
						
							// Each corner goes through getX or getY with the photo dimension, so
							// the x corners (p1, p3) and the y corners (p2, p4) are converted
							// against the matching axis before ImagePixelUtils builds the
							// rectangle.
							PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
									pixelObject.getImageFileName(),
									ImagePixelUtils.getPixelRectangle(
										PixelGenericImport.getX(absolutePixelValues,p1,pixelObject.getPhotoDimension()),
										PixelGenericImport.getY(absolutePixelValues,p2,pixelObject.getPhotoDimension()),
										PixelGenericImport.getX(absolutePixelValues,p3,pixelObject.getPhotoDimension()),
										PixelGenericImport.getY(absolutePixelValues,p4,pixelObject.getPhotoDimension())
									),
									PixelGenericImport.getOptionalTags(columnNames,values));
							
								// Every column of the full record becomes an attribute keyed by
								// its header, so the rectangle carries the whole source row.
								addRectangleAttributes(pixelDetectionRect,columnNames,values);
							
							pixelObject.addPixelRectangle(pixelDetectionRect);
							
							continue;
						}

						// For the first row of this key, Panorama is searched and then Planar. If
						// neither holds a matching photo, the row is dropped and the key stays
						// absent, so a later row for the same photo repeats the search.
						pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,orbitFileName,orbitCameraName);
						if (pixelObject==null) {
							pixelObject = findPhotoObjectInDataSet(project,planarDataSet,orbitFileName,orbitCameraName);
						}		
						
						if (pixelObject!=null) {
							
							Message.print(TAG,"Add pixel-rectangle to the list : "+orbitKey);
							
							PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
									pixelObject.getImageFileName(),
									ImagePixelUtils.getPixelRectangle(
										PixelGenericImport.getX(absolutePixelValues,p1,pixelObject.getPhotoDimension()),
										PixelGenericImport.getY(absolutePixelValues,p2,pixelObject.getPhotoDimension()),
										PixelGenericImport.getX(absolutePixelValues,p3,pixelObject.getPhotoDimension()),
										PixelGenericImport.getY(absolutePixelValues,p4,pixelObject.getPhotoDimension())
									),
									PixelGenericImport.getOptionalTags(columnNames,values));
							
								addRectangleAttributes(pixelDetectionRect,columnNames,values);
							
							pixelObject.addPixelRectangle(pixelDetectionRect);
							
							// The object is stored only after its first rectangle was added, so
							// map entries never hold an object without content.
							pixelObjectsMap.put(orbitKey,pixelObject);
						}
					}
					// Only the query result is closed here; the table itself stays open until both
					// branches are done.
					results.close();
					
				} else if (sourceOption==0) /* pixel-coordinates */ {
					
					int n = 0;
					I_QueryResult results = readTable.query(0,new ColumnFilter(hasColumnNames),null,null);
					while(results.next()) {
					
						// Uses the same pairing of prefetched record and filtered row as the
						// rectangle branch. x and y default to -1, so a hasSize other than 3 or 4
						// skips every row.
						Object[] values = recordList.get(n); n++;
					
						String orbitFileName = null;
						String orbitCameraName = null;
						double x = -1;
						double y = -1;

						/*
						 * File-name | x | y
						 */
						if (hasSize==3) {
						
							orbitFileName = results.getString(1);
							x = Numbers.getDouble(results.getString(2),-1);
							y = Numbers.getDouble(results.getString(3),-1);
							
						/*
						 * File-name | Camera-name | x | y
						 */						
						} else if (hasSize==4) {
						
							orbitFileName = results.getString(1);
							orbitCameraName = results.getString(2);
							x = Numbers.getDouble(results.getString(3),-1);
							y = Numbers.getDouble(results.getString(4),-1);
						}

						if (orbitFileName==null || (x<0) || (y<0)) {
							continue;
						}
					
						// get pixel-object (if any)
						String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
						PixelDetectionObject pixelObject;
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
							
							// Point version of the rectangle logic: x and y are converted with the
							// dimension of the photo resolved for this key and added as a
							// Coord2dDouble, along with the optional tags and every column as an
							// attribute.
							PixelDetectionCoordinate pixelDetectionCo = PixelsManager.createPixelDetectionCoordinate(
									pixelObject.getImageFileName(),
									new Coord2dDouble(
										PixelGenericImport.getX(absolutePixelValues,x,pixelObject.getPhotoDimension()),
										PixelGenericImport.getY(absolutePixelValues,y,pixelObject.getPhotoDimension())
									),
									PixelGenericImport.getOptionalTags(columnNames,values));
							
								addCoordinateAttributes(pixelDetectionCo,columnNames,values);

							pixelObject.addPixelCoordinate(pixelDetectionCo);
							
							continue;
						}

						pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,orbitFileName,orbitCameraName);
						if (pixelObject==null) {
							pixelObject = findPhotoObjectInDataSet(project,planarDataSet,orbitFileName,orbitCameraName);
						}		
						
						if (pixelObject!=null) {
							
							Message.print(TAG,"Add pixel-coordinate to the list : "+orbitKey);
							
							PixelDetectionCoordinate pixelDetectionCo = PixelsManager.createPixelDetectionCoordinate(
									pixelObject.getImageFileName(),
									new Coord2dDouble(
											PixelGenericImport.getX(absolutePixelValues,x,pixelObject.getPhotoDimension()),
											PixelGenericImport.getY(absolutePixelValues,y,pixelObject.getPhotoDimension())
									),
									PixelGenericImport.getOptionalTags(columnNames,values));
							
								addCoordinateAttributes(pixelDetectionCo,columnNames,values);
							
							pixelObject.addPixelCoordinate(pixelDetectionCo);
							
							pixelObjectsMap.put(orbitKey,pixelObject);
						}
					}
					results.close();
				}
					
			}
			// no headers
			//
			else {

				// which column indexes?
				int[] hasIndexes;
				// Without headers, the column positions come from configuration tied to the file.
				// The indexes are zero-based, which is why each read below adds 1 for the
				// one-based getString.
				if ((hasIndexes=PixelGenericImport.hasRequiredColumnIndexes(sourceOption,file))==null) {
					Message.printWarning(TAG,"No required column indexes!");
					readTable.close();
					return new PixelDetectionObject[0];
				}
				int hasSize = hasIndexes.length;
				Message.print(TAG,"Number of required column indexes = "+hasSize);
				for (int i = 0; i < hasSize; i++) {
					Message.print(TAG,"Required column index = "+hasIndexes[i]);
				}
								
				if (sourceOption==1) /* pixel-rectangles */ {
					
					// Generated tag names take the place of the absent header row. They pair with
					// the values2 arrays built below, which list the same fields in the same
					// order.
					String[] headers = PixelGenericImport.getTagsRectangle(hasSize);
					
					// File-name | Minimum x | Minimum y | Maximum x | Maximum y
					// File-name | Camera-name | Minimum x | Minimum y | Maximum x | Maximum y
					I_QueryResult results = readTable.query(0,null,null,null);
					// No column filter here, so the query returns every column and hasIndexes
					// picks positions from the full row. For example, hasIndexes {0,3,4,5,6} reads
					// the file name from column 1 and the four corners from columns 4 to 7.
					while(results.next()) {
					
						String orbitFileName = null;
						String orbitCameraName = null;
						// These are integers, not doubles. Numbers.getInteger parses them and the
						// corners go to getPixelRectangle unchanged, without the getX/getY
						// conversion of the header branch, so absolutePixelValues plays no part
						// here.
						int p1 = -1;
						int p2 = -1;
						int p3 = -1;
						int p4 = -1;
					
						/*
						 * File-name | Minimum x | Minimum y | Maximum x | Maximum y
						 */
						if (hasSize==5) {

							orbitFileName = results.getString(hasIndexes[0]+1);
							p1 = Numbers.getInteger(results.getString(hasIndexes[1]+1),-1);
							p2 = Numbers.getInteger(results.getString(hasIndexes[2]+1),-1);
							p3 = Numbers.getInteger(results.getString(hasIndexes[3]+1),-1);
							p4 = Numbers.getInteger(results.getString(hasIndexes[4]+1),-1);
							
						/*
						 * File-name | Camera-name | Minimum x | Minimum y | Maximum x | Maximum y
						 */						
						} else if (hasSize==6) {

							orbitFileName = results.getString(hasIndexes[0]+1);
							orbitCameraName = results.getString(hasIndexes[1]+1);
							p1 = Numbers.getInteger(results.getString(hasIndexes[2]+1),-1);
							p2 = Numbers.getInteger(results.getString(hasIndexes[3]+1),-1);
							p3 = Numbers.getInteger(results.getString(hasIndexes[4]+1),-1);
							p4 = Numbers.getInteger(results.getString(hasIndexes[5]+1),-1);
						}

						if (orbitFileName==null || (p1<0) || (p2<0) || (p3<0) || (p4<0)) {
							continue;
						}
					
						// get pixel-object (if any)
						String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
						PixelDetectionObject pixelObject;
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
						
							// The rectangle gets no optional tags (null). Its attributes come from
							// the generated headers and the parsed values instead.
							PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
									pixelObject.getImageFileName(),
									ImagePixelUtils.getPixelRectangle(p1,p2,p3,p4),null);
							
								String[] values2;
								// A headers length of 6 means a camera column exists. The array
								// must match headers element by element, because
								// addRectangleAttributes reads values[i] for each tag. Without a
								// camera column, the camera name is left out rather than added as
								// null.
								if (headers.length==6) {
									values2 = new String[] {
											orbitFileName,orbitCameraName,
											p1+"",p2+"",p3+"",p4+""
									};
								} else {
									values2 = new String[] {
											orbitFileName,
											p1+"",p2+"",p3+"",p4+""
									};
								}
								addRectangleAttributes(pixelDetectionRect,headers,values2);
							
							pixelObject.addPixelRectangle(pixelDetectionRect);
							
							continue;
						}

						pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,orbitFileName,orbitCameraName);
						if (pixelObject==null) {
							pixelObject = findPhotoObjectInDataSet(project,planarDataSet,orbitFileName,orbitCameraName);
						}		
						
						if (pixelObject!=null) {
							
							Message.print(TAG,"Add pixel-rectangle to the list : "+orbitKey);
							
							PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
									pixelObject.getImageFileName(),
									ImagePixelUtils.getPixelRectangle(p1,p2,p3,p4),null);
							
								String[] values2;
								if (headers.length==6) {
									values2 = new String[] {
											orbitFileName,orbitCameraName,
											p1+"",p2+"",p3+"",p4+""
									};
								} else {
									values2 = new String[] {
											orbitFileName,
											p1+"",p2+"",p3+"",p4+""
									};
								}
								addRectangleAttributes(pixelDetectionRect,headers,values2);
							
							pixelObject.addPixelRectangle(pixelDetectionRect);
							
							pixelObjectsMap.put(orbitKey,pixelObject);
						}
					}
					results.close();
					
				} else if (sourceOption==0) /* pixel-coordinates */ {
				
					// Point headers are generated for 3 or 4 columns; a headers length of 4 below
					// means a camera name is included.
					String[] headers = PixelGenericImport.getTagsCoordinate(hasSize);
					
					// File-name | x | y
					// File-name | Camera-name | x | y
					I_QueryResult results = readTable.query(0,null,null,null);
					while(results.next()) {
					
						String orbitFileName = null;
						String orbitCameraName = null;
						// Worked case: with hasIndexes {1,4,5}, a row 'x,img.jpg,y,z,120,80' gives
						// the file name 'img.jpg' from column 2, x 120 from column 5 and y 80 from
						// column 6.
						int x = -1;
						int y = -1;
						
						/*
						 * File-name | x | y
						 */
						if (hasSize==3) {

							orbitFileName = results.getString(hasIndexes[0]+1);
							x = Numbers.getInteger(results.getString(hasIndexes[1]+1),-1);
							y = Numbers.getInteger(results.getString(hasIndexes[2]+1),-1);
							
						/*
						 * File-name | Camera-name | x | y
						 */						
						} else if (hasSize==4) {

							orbitFileName = results.getString(hasIndexes[0]+1);
							orbitCameraName = results.getString(hasIndexes[1]+1);
							x = Numbers.getInteger(results.getString(hasIndexes[2]+1),-1);
							y = Numbers.getInteger(results.getString(hasIndexes[3]+1),-1);
						}

						if (orbitFileName==null || (x<0) || (y<0)) {
							continue;
						}

						// get pixel-object (if any)
						String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
						PixelDetectionObject pixelObject;
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {

							// Created from the raw integer x and y; the photo dimension is not
							// consulted in this branch.
							PixelDetectionCoordinate pixelDetectionCo = PixelsManager.createPixelDetectionCoordinate(
								pixelObject.getImageFileName(),new Coord2dDouble(x,y),null);
							
								String[] values2;
								if (headers.length==4) {
									values2 = new String[] {orbitFileName,orbitCameraName,x+"",y+""};
								} else {
									values2 = new String[] {orbitFileName,x+"",y+""};
								}
								addCoordinateAttributes(pixelDetectionCo,headers,values2);
							
							pixelObject.addPixelCoordinate(pixelDetectionCo);
							
							continue;
						}
						
						pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,orbitFileName,orbitCameraName);
						if (pixelObject==null) {
							pixelObject = findPhotoObjectInDataSet(project,planarDataSet,orbitFileName,orbitCameraName);
						}
						
						if (pixelObject!=null) {

							Message.print(TAG,"Add pixel-coordinate to the list : "+orbitKey);

							PixelDetectionCoordinate pixelDetectionCo = PixelsManager.createPixelDetectionCoordinate(
								pixelObject.getImageFileName(),new Coord2dDouble(x,y),null);
							
								String[] values2;
								if (headers.length==4) {
									values2 = new String[] {orbitFileName,orbitCameraName,x+"",y+""};
								} else {
									values2 = new String[] {orbitFileName,x+"",y+""};
								}
								addCoordinateAttributes(pixelDetectionCo,headers,values2);
							
							pixelObject.addPixelCoordinate(pixelDetectionCo);
							
							pixelObjectsMap.put(orbitKey,pixelObject);
						}
					}
					results.close();
				}
			}

			// close and return...
			readTable.close();
			
			// The map values become the result array. HashMap iteration has no defined order, so
			// photos don't come back in file order.
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			Message.print(TAG,"Number of pixel objects = "+pixelObjectsMap.size());
			return (pixelDetectionList.toArray(new PixelDetectionObject[0]));
		} catch (Exception e) {
			// Any exception is logged, the table is closed while its own errors are swallowed, and
			// the method falls through to return null, the only null result of this method.
			Message.printError(TAG,e,"Error while get list with pixel objects (local CSV file).");
			if (readTable!=null) {
				try { readTable.close(); } catch (Exception e2) { }
			}
		}
		return null;
	}
	
	/**
	 * Get associated (Insight/ImagePixel) pixel-annotations, from local xml file.<br>
	 * By pixel-coordinates or pixel-rectangles.
	 * 
	 * @param project Project instance.
	 * @param sourceOption 0 = pixel-coordinates, 1 = pixel-rectangles
	 * @param file The local file.
	 * @return PixelDetectionObject[]
	 */
	private static PixelDetectionObject[] getPixelObjectsFromXmlFile(Project project,
			int sourceOption,File file) {
	
		// Unlike the CSV reader, this method returns an empty array on every failure, including
		// exceptions, and never returns null.
		try {
			Message.print(TAG,"Get pixel objects with local XML file '"
					+file.getAbsolutePath()+"' (source-option="+sourceOption+")");
			
			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
					
			// get import-file associated with the local xml file
			File importFile;
			// The XML file alone isn't enough. An import-config file found for it by
			// PixelGenericImport supplies node paths, element selectors, attributes and constants
			// as properties.
			if ((importFile=PixelGenericImport.getImportFile(file))==null) {
				Message.printWarning(TAG,"Can't found import-config-file for local XML file : "+file.getAbsolutePath());
				return new PixelDetectionObject[0];
			} else {
				Message.print(TAG,"Read the import-config-file : "+importFile.getAbsolutePath());
			}
			Properties importProperties;
			if ((importProperties=Resources.getProperties(importFile.getAbsolutePath()))==null) {
				Message.printWarning(TAG,"Can't read import properties!");
				return new PixelDetectionObject[0];
			}			
			Message.print(TAG,"Import properties = "+importProperties.toString());
			
			// get node-paths
			String[] hasNodePaths;
			// Node paths are ordered fields: 3 or 4 for points (file name, optional camera name,
			// x, y) and 5 or 6 for boxes. The count decides which path each branch below reads.
			if ((hasNodePaths=PixelGenericImport.getNodePaths(sourceOption,importProperties,true))==null) {
				Message.printWarning(TAG,"Can't read node paths!");
				return new PixelDetectionObject[0];
			}
			int hasSize = hasNodePaths.length;
			Message.print(TAG,"Number of node paths = "+hasSize);
			for (int i = 0; i < hasSize; i++) {
				Message.print(TAG,"Node path = "+hasNodePaths[i]);
			}
			
			DataKey rootKey;
			// The whole XML file is loaded as a DataKey tree before any config-driven lookup.
			// rootKey is kept and also passed to every getStringValue2 call.
			if ((rootKey=DataKeyStore.readFile2(file.getPath()))==null) {
				Message.printWarning(TAG,"Can't read xml file!");
				return new PixelDetectionObject[0];
			}
			
			DataKey[] hasElements;
			// Main elements group the entries. When the config yields none, the root alone is
			// used, so the loop below still runs once.
			if ((hasElements=PixelGenericImport.getMainElements(importProperties,rootKey))==null) {
				Message.printWarning(TAG,"No 'main elements' found! --> set root element");
				hasElements=new DataKey[] {rootKey};
			}
			Message.print(TAG,"Number of 'main elements' = "+hasElements.length);

			// has absolute pixel-values?
			// 
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(project.getProjectDirectory(),true);
			Message.print(TAG,"Absolute pixel values? --> "+absolutePixelValues);
			
			// get data-sets of the project (if any)
			// 
			I_DataSet panoramaDataSet = project.getDataSet("Panorama");
			I_DataSet planarDataSet = project.getDataSet("Planar");

			// read attributes from import-config-file... (if any)
			ArrayList<String> attributes = PixelGenericImport.getAttributes(importFile);
			// Attributes are node names copied from each entry onto its coordinate or rectangle.
			// Constants are read from the main element and stored on the pixel object itself. Both
			// lists are used without null checks below.
			Message.print(TAG,"Number of attributes = "+attributes.size());
			
			// read constants from import-config-file... (if any)
			ArrayList<String> constants = PixelGenericImport.getConstants(importFile);
			Message.print(TAG,"Number of constants = "+constants.size());
			
			// has elements and node-paths ?
			DataKey[] key2s;
			// Two levels: each main element yields its entries through getElements, and each entry
			// becomes one coordinate or rectangle. A main element without entries is skipped with
			// a warning.
			for (int i = 0; i < hasElements.length; i++) {
			
				if ((key2s = PixelGenericImport.getElements(importProperties,hasElements[i]))==null) {
					Message.printWarning(TAG,"No elements found!");
					continue;
				}
			
				for (int j = 0; j < key2s.length; j++) {
				
					if (sourceOption==0) {
					
						String anyOrbitFileName = null;
						String anyOrbitCameraName = null;
						// -1 is both the default and the marker for absent. Unlike the CSV path,
						// each absent field logs its own warning before the entry is skipped.
						double anyX = -1;
						double anyY = -1;
					
						if (hasSize==3) {
						
							anyOrbitFileName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[0],rootKey,null);
							anyX = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[1],-1);
							anyY = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[2],-1);
						
						} else if (hasSize==4) {
						
							anyOrbitFileName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[0],rootKey,null);
							anyOrbitCameraName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[1],rootKey,null);
							anyX = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[2],-1);
							anyY = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[3],-1);
						} 

						if (anyOrbitFileName==null) {
							Message.printWarning(TAG,"No orbit-filename on node-path!");
							continue;
						}
						if (anyX<0) {
							Message.printWarning(TAG,"No x on node-path!");
							continue;
						}
						if (anyY<0) {
							Message.printWarning(TAG,"No y on node-path!");
							continue;
						}
						
						String orbitKey = PixelUtil.getOrbitKey(anyOrbitCameraName,anyOrbitFileName);
						Message.print(TAG,"Has element : "+orbitKey);
						
						// Tags are rebuilt from hasSize for each entry; a headers length of 4
						// below means a camera-name field is part of the values.
						String[] headers = PixelGenericImport.getTagsCoordinate(hasSize);			
						
						PixelDetectionObject pixelObject;
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
							
							String planarFileName = pixelObject.getImageFileName();
							
							// The doubles read from the XML are converted to int pixel positions
							// by getX/getY against the photo dimension. The x and y attribute
							// strings then hold these converted integers, not the numbers written
							// in the file.
							int x = PixelGenericImport.getX(absolutePixelValues,anyX,pixelObject.getPhotoDimension());
							int y = PixelGenericImport.getY(absolutePixelValues,anyY,pixelObject.getPhotoDimension());
							
							PixelDetectionCoordinate pixelDetectionCo = 
									PixelsManager.createPixelDetectionCoordinate(planarFileName,new Coord2dDouble(x,y),null);
							
								String[] values;
								if (headers.length==4) {
									values = new String[] {anyOrbitFileName,anyOrbitCameraName,x+"",y+""};
								} else {
									values = new String[] {anyOrbitFileName,x+"",y+""};
								}
								addCoordinateAttributes(pixelDetectionCo,headers,values);
							
							// possible attributes
							addCoordinateAttributesFromKey(pixelDetectionCo,attributes,key2s[j]);
								
							pixelObject.addPixelCoordinate(pixelDetectionCo);
							
						} else {
							
							// For a new key, Panorama is searched and then Planar. Constants are
							// added only on this path, from the main element of the photo's first
							// entry, so later entries for the same photo don't change them, even
							// under another main element.
							pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,anyOrbitFileName,anyOrbitCameraName);
							if (pixelObject==null) {
								pixelObject = findPhotoObjectInDataSet(project,planarDataSet,anyOrbitFileName,anyOrbitCameraName);
							}		
							
							if (pixelObject!=null) {
								
								Message.print(TAG,"Add pixel-coordinate to the list : "+orbitKey);
								
								String planarFileName = pixelObject.getImageFileName();
								
								int x = PixelGenericImport.getX(absolutePixelValues,anyX,pixelObject.getPhotoDimension());
								int y = PixelGenericImport.getY(absolutePixelValues,anyY,pixelObject.getPhotoDimension());
								
								PixelDetectionCoordinate pixelDetectionCo = 
										PixelsManager.createPixelDetectionCoordinate(planarFileName,new Coord2dDouble(x,y),null);
								
									String[] values;
									if (headers.length==4) {
										values = new String[] {anyOrbitFileName,anyOrbitCameraName,x+"",y+""};
									} else {
										values = new String[] {anyOrbitFileName,x+"",y+""};
									}
									addCoordinateAttributes(pixelDetectionCo,headers,values);
								
								// possible attributes
								addCoordinateAttributesFromKey(pixelDetectionCo,attributes,key2s[j]);
								
								// possible constants
								addConstantValues(pixelObject,constants,hasElements[i]);
								
								pixelObject.addPixelCoordinate(pixelDetectionCo);
								
								pixelObjectsMap.put(orbitKey,pixelObject);
								
							} else {
								Message.printWarning(TAG,"No pixel object with orbit-key : "+orbitKey);
							}
						}
						
					} else if (sourceOption==1) /* pixel-rectangles */ {
						
						String anyOrbitFileName = null;
						String anyOrbitCameraName = null;
						double anyP1 = -1;
						double anyP2 = -1;
						double anyP3 = -1;
						double anyP4 = -1;
						
						// Five paths mean file name, min x, min y, max x and max y; six add the
						// camera name in second place. With any other count the file name stays
						// null, so every entry is skipped with a warning.
						if (hasSize==5) {
						
							anyOrbitFileName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[0],rootKey,null);
							anyP1 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[1],-1);
							anyP2 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[2],-1);
							anyP3 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[3],-1);
							anyP4 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[4],-1);
						
						} else if (hasSize==6) {
						
							anyOrbitFileName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[0],rootKey,null);
							anyOrbitCameraName = PixelGenericImport.getStringValue2(key2s[j],hasNodePaths[1],rootKey,null);
							anyP1 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[2],-1);
							anyP2 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[3],-1);
							anyP3 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[4],-1);
							anyP4 = PixelGenericImport.getDoubleValue(key2s[j],hasNodePaths[5],-1);
						}

						if (anyOrbitFileName==null) {
							Message.printWarning(TAG,"No orbit-filename on node-path!");
							continue;
						}
						if (anyP1<0) {
							Message.printWarning(TAG,"No min-x on node-path!");
							continue;
						}
						if (anyP2<0) {
							Message.printWarning(TAG,"No min-y on node-path!");
							continue;
						}
						if (anyP3<0) {
							Message.printWarning(TAG,"No max-x on node-path!");
							continue;
						}
						if (anyP4<0) {
							Message.printWarning(TAG,"No max-y on node-path!");
							continue;
						}
						
						String orbitKey = PixelUtil.getOrbitKey(anyOrbitCameraName,anyOrbitFileName);
						Message.print(TAG,"Has element : "+orbitKey);
						
						String[] headers = PixelGenericImport.getTagsRectangle(hasSize);			
						
						PixelDetectionObject pixelObject;
						if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
							
							String planarFileName = pixelObject.getImageFileName();
						
							// The min and max x go through getX and the min and max y through
							// getY, so each corner is converted against the right axis of the
							// photo dimension.
							int p1 = PixelGenericImport.getX(absolutePixelValues,anyP1,pixelObject.getPhotoDimension());
							int p2 = PixelGenericImport.getY(absolutePixelValues,anyP2,pixelObject.getPhotoDimension());
							int p3 = PixelGenericImport.getX(absolutePixelValues,anyP3,pixelObject.getPhotoDimension());
							int p4 = PixelGenericImport.getY(absolutePixelValues,anyP4,pixelObject.getPhotoDimension());
							
							PixelDetectionRectangle pixelDetectionRect = 
									PixelsManager.createPixelDetectionRectangle(planarFileName,
										ImagePixelUtils.getPixelRectangle(p1,p2,p3,p4),null);
							
								String[] values;
								if (headers.length==6) {
									values = new String[] {
											anyOrbitFileName,anyOrbitCameraName,
											p1+"",p2+"",p3+"",p4+""};
								} else {
									values = new String[] {
											anyOrbitFileName,
											p1+"",p2+"",p3+"",p4+""};
								}
								addRectangleAttributes(pixelDetectionRect,headers,values);
								
							// possible attributes
							addRectangleAttributesFromKey(pixelDetectionRect,attributes,key2s[j]);
								
							pixelObject.addPixelRectangle(pixelDetectionRect);
							
						} else {
						
							pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,anyOrbitFileName,anyOrbitCameraName);
							if (pixelObject==null) {
								pixelObject = findPhotoObjectInDataSet(project,planarDataSet,anyOrbitFileName,anyOrbitCameraName);
							}
							
							if (pixelObject!=null) {
								
								Message.print(TAG,"Add pixel-rectangle to the list : "+orbitKey);
								
								String planarFileName = pixelObject.getImageFileName();
								
								int p1 = PixelGenericImport.getX(absolutePixelValues,anyP1,pixelObject.getPhotoDimension());
								int p2 = PixelGenericImport.getY(absolutePixelValues,anyP2,pixelObject.getPhotoDimension());
								int p3 = PixelGenericImport.getX(absolutePixelValues,anyP3,pixelObject.getPhotoDimension());
								int p4 = PixelGenericImport.getY(absolutePixelValues,anyP4,pixelObject.getPhotoDimension());
								
								PixelDetectionRectangle pixelDetectionRect = 
										PixelsManager.createPixelDetectionRectangle(planarFileName,
											ImagePixelUtils.getPixelRectangle(p1,p2,p3,p4),null);
								
									String[] values;
									if (headers.length==6) {
										values = new String[] {
												anyOrbitFileName,anyOrbitCameraName,
												p1+"",p2+"",p3+"",p4+""};
									} else {
										values = new String[] {
												anyOrbitFileName,
												p1+"",p2+"",p3+"",p4+""};
									}
									addRectangleAttributes(pixelDetectionRect,headers,values);
									
								// possible attributes
								addRectangleAttributesFromKey(pixelDetectionRect,attributes,key2s[j]);
									
								// possible constants
								addConstantValues(pixelObject,constants,hasElements[i]);
									
								pixelObject.addPixelRectangle(pixelDetectionRect);
									
								pixelObjectsMap.put(orbitKey,pixelObject);
							
							} else {
							
								Message.printWarning(TAG,"No pixel object with orbit-key : "+orbitKey);
							}
						}
					}
				}
			}
			
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			Message.print(TAG,"Number of pixel objects = "+pixelObjectsMap.size());
			return (pixelDetectionList.toArray(new PixelDetectionObject[0]));
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while get list with pixel objects (local XML file).");
		}
		
		// Reached only after an exception; the early failures above have already returned their
		// own empty arrays.
		return new PixelDetectionObject[0];
	}

	/**
	 * Add the given tags with their values as attributes to the pixel-coordinate.
	 * 
	 * @param pixelObject
	 * @param tags
	 * @param values
	 */
	private static void addCoordinateAttributes(PixelDetectionCoordinate pixelObject,
			String[] tags,Object[] values) {
		
		// Pairs tags and values by position, so values must hold at least tags.length entries.
		// Each value is turned into text with +"", which makes a null value the text 'null'.
		for (int i = 0; i < tags.length; i++) {
			pixelObject.addAttribute(tags[i],values[i]+"");
		}
	}

	/**
	 * Add the given tags with their values as attributes to the pixel-rectangle.
	 * 
	 * @param pixelObject
	 * @param tags
	 * @param values
	 */
	private static void addRectangleAttributes(PixelDetectionRectangle pixelObject,
			String[] tags,Object[] values) {
		
		// Same positional pairing as addCoordinateAttributes; values beyond tags.length are
		// ignored.
		for (int i = 0; i < tags.length; i++) {
			pixelObject.addAttribute(tags[i],values[i]+"");
		}		
	}

	/**
	 * Add attribute values read from the data-key to the pixel-coordinate.
	 * 
	 * @param pixelObject
	 * @param attributes
	 * @param key2
	 */
	private static void addCoordinateAttributesFromKey(
			PixelDetectionCoordinate pixelObject,ArrayList<String> attributes,DataKey key2) {
	
		// Only attributes that resolve to a non-null value on this entry are added, so an entry
		// without a configured node simply gets fewer attributes.
		for (int k = 0; k < attributes.size(); k++) {
			 
			String attribute = attributes.get(k);
			
			String value;
			if ((value=PixelGenericImport.getStringValue(key2,attribute,null))!=null) {
				pixelObject.addAttribute(attribute,value);
			}
		}
	}
	
	/**
	 * Add attribute values read from the data-key to the pixel-rectangle.
	 * 
	 * @param pixelObject
	 * @param attributes
	 * @param key2
	 */
	private static void addRectangleAttributesFromKey(PixelDetectionRectangle pixelObject,
			ArrayList<String> attributes,DataKey key2) {
	
		// Rectangle twin of addCoordinateAttributesFromKey, with the same rule of skipping null
		// values.
		for (int k = 0; k < attributes.size(); k++) {
			 
			String attribute = attributes.get(k);
			
			String value;
			if ((value=PixelGenericImport.getStringValue(key2,attribute,null))!=null) {
				pixelObject.addAttribute(attribute,value);
			}
		}
	}
	
	/**
	 * Add (constant) values from import-configuration-file.
	 * 
	 * @param pixelObject
	 * @param constants
	 * @param key2
	 */
	private static void addConstantValues(PixelDetectionObject pixelObject,
			ArrayList<String> constants,DataKey key2) {
	
		// Constants go onto the whole PixelDetectionObject, not onto a single coordinate or
		// rectangle. The key passed in is the main element, so each constant is read from the
		// element around the entries.
		for (int k = 0; k < constants.size(); k++) {
			 
			String constant = constants.get(k);
			
			String value;
			if ((value=PixelGenericImport.getStringValue(key2,constant,null))!=null) {
				pixelObject.addConstant(constant,value);
			}
		}
	}
	

//	       G E T   P I X E L   O B J E C T S   F R O M   L O C A L   F I L E
//--------------------------------------------------------------------------------

	/**
	 * Get pixel-objects from a local CSV or XML file.
	 * 
	 * @param project
	 * @param sourceOption 0 = pixel-coordinates, 1 = pixel-rectangles
	 * @param file
	 * @return
	 */
	private static PixelDetectionObject[] getPixelObjectsFromLocalFile(Project project,
			int sourceOption,File file) {

		Message.print(TAG,"Get pixel objects with local file");
		
		// A null project ends early with an empty array. file must be non-null, because its path
		// is read right after this check.
		if (project==null) {
			Message.printWarning(TAG,"No run!");
			return new PixelDetectionObject[0];
		}		
		
		boolean isCsvFile, isXmlFile;
		
		String path = file.getAbsolutePath();
		
		// The extension test is case-sensitive and runs on the absolute path. 'a.csv' goes to the
		// CSV reader and 'a.xml' to the XML reader, while 'a.CSV' or 'a.txt' return an empty array
		// without reading the file.
		isCsvFile = path.endsWith(".csv");

		isXmlFile = path.endsWith(".xml");
		
		if (isCsvFile) {
			return getPixelObjectsFromCsvFile(project,sourceOption,file);
		} else if (isXmlFile) {
			return getPixelObjectsFromXmlFile(project,sourceOption,file);
		}
		
		
		return new PixelDetectionObject[0];
	}


//	       I M P O R T    P I X E L    O B J E C T S
//--------------------------------------------------------

	/**
	 * Import annotated-dataset-objects from local file.
	 * 
	 * @param privateFlag
	 * @param project
	 * @param localFile
	 * @param progress
	 * @return
	 */
	protected static ArrayList<AnnotatedDataSetObject> importPixelObjects(boolean privateFlag,Project project,
			String localFile,ProgressMonitor progress) {
	
		// Null input gives the same null result as a file with nothing to import.
		if (project==null || localFile==null) {
			return null;
		}
		
		Message.print(TAG,"Import pixel objects from local file '"+localFile+"'");
		
		File file = new File(localFile);
		
		// The file is read as points first and is re-read as boxes only if that gives null or no
		// objects. The CSV reader's null on error and its empty array on no match both lead to the
		// second attempt. A file that matches neither option returns null.
		PixelDetectionObject[] pixelObjects = getPixelObjectsFromLocalFile(project,0,file);
		if (pixelObjects!=null && pixelObjects.length!=0) {
			// The list of annotated data-set objects produced by ImagePixelWriter is returned as
			// it is.
			return ImagePixelWriter.writePixelDetectionObjects(privateFlag,project,pixelObjects,progress);
		}
		
		pixelObjects = getPixelObjectsFromLocalFile(project,1,file);
		if (pixelObjects!=null && pixelObjects.length>0) {
			return ImagePixelWriter.writePixelDetectionObjects(privateFlag,project,pixelObjects,progress);
		}
		
		return null;
	}
	
	/**
	 * Import 2D boxes with local xml file (ImagePixel/ContextInsights)<br>
	 * Add annotations to the DataSet objects...
	 * 
	 * @param project
	 * @param xmlFile
	 * @param progress
	 * @return The list of orbit data-set-objects with annotations (if any).
	 */
	protected static ArrayList<AnnotatedDataSetObject> importPixelBoxesWithLocalXmlFile(boolean privateFlag,Project project,
			String xmlFile,ProgressMonitor progress) {
		
		try {
			
			ArrayList<Insight2DBox> insight2dBoxes;
			// The boxes come from InsightUtil rather than from config-driven node paths. A null or
			// empty list returns null before any project data is read.
			if ((insight2dBoxes=InsightUtil.read2DBoxes(xmlFile,progress))==null) {
				return null;
			}

			int size = insight2dBoxes.size();
			Message.print(TAG,"Number of 2D boxes = "+size);
			if (size==0) {
				return null;
			}

			// Cancellation is checked before the loop, at each step and after it. Cancelling at
			// any point returns null, and nothing is written, not even boxes that were already
			// grouped.
			if (progress!=null && progress.shouldCancel()) {
				return null;
			}

			// get xml orbit-camera-link locations
			File projectDir = project.getProjectDirectory();
			// Maps an image folder location to a camera name. createPixelObjectFromOrbitLink looks
			// up the parent folder of each box's image path in this map.
			HashMap<String,String> xmlOrbitCameraLinks = MappingUtil.getOrbitCameraLinkLocations(projectDir,xmlFile);
			Message.print(TAG,"Number of 'orbit camera link' locations = "+xmlOrbitCameraLinks.size());
			
			// get image-dimension
			Dimension imageSize = project.getOriginalImageSize();
			// The project's original image size is passed on as the expected dimension. It is used
			// only when pixel values are not absolute and the size is not null.
			Message.print(TAG,"Image dimension = "+imageSize);
			
			// has absolute pixel-values?
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(projectDir,false);
			Message.print(TAG,"Absolute pixel values? --> "+absolutePixelValues);

			// get data-sets of the project (if any)
			// 
			I_DataSet panoramaDataSet = project.getDataSet("Panorama");
			I_DataSet planarDataSet = project.getDataSet("Planar");
			
			if (progress!=null) {
				progress.newTask("Create 2D boxes",0.0,size);
			}
			
			// Keyed by each box's image path string rather than by an orbit key, so two different
			// path strings for one photo produce two objects.
			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
			
			for (int i = 0; i < size; i++) {
				
				// update progress
				if (progress!=null) {
					// Progress positions run from 0 to size-1, while the message counts from 1 to
					// size.
					progress.positionWithMessage(i,"Create 2D boxes "+(i+1)+"/"+size);
				}
				// cancel?
				if (progress!=null && progress.shouldCancel()) {
					break;
				}

				Insight2DBox item = insight2dBoxes.get(i);
				// The image path string serves both as the map key and as the input for resolving
				// the photo.
				String imagePath = item.getImagePath();
				String imageFileName;
	
				// is item with existing image-path?
				PixelDetectionObject pixelObject;
				// For an image path already seen, the box computes its rectangle against the photo
				// dimension stored on the object, and the rectangle is labelled with the box's
				// label name.
				if ((pixelObject=pixelObjectsMap.get(imagePath))!=null) {
					
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
					
					imageFileName = pixelObject.getImageFileName();

					// get pixel-rectangle and label-name
					Rectangle2D.Double pr = item.getPixelRectangleDouble(pixelObject.getPhotoDimension());
					String labelName = item.getLabelName();
						
					PixelDetectionRectangle pixelDetectionRectangle = 
						PixelsManager.createPixelDetectionRectangle(imageFileName,pr,labelName);
					String value;
					// The confidence is written only when the rectangle already has a 'confidence'
					// attribute, so it replaces that value and never adds a new key.
					if ((value=item.getConfidence())!=null) {
						if (pixelDetectionRectangle.containsAttribute("confidence")) {
							pixelDetectionRectangle.addAttribute("confidence",value);
						}
					}
					pixelObject.addPixelRectangle(pixelDetectionRectangle);
					
					continue;
				}
				
				// get photo-project-object (if any)
				pixelObject = createPixelObjectFromOrbitLink(project,panoramaDataSet,xmlOrbitCameraLinks,
						imagePath,absolutePixelValues,imageSize);
				// If the Panorama set yields nothing, the Planar set is tried with the same links
				// and dimension. A box whose image matches neither is logged and dropped.
				if (pixelObject==null) {
					pixelObject = createPixelObjectFromOrbitLink(project,planarDataSet,xmlOrbitCameraLinks,
							imagePath,absolutePixelValues,imageSize);
				}
				
				if (pixelObject!=null) {
					
					// add pixel-object
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
					
					imageFileName = pixelObject.getImageFileName();
					Rectangle2D.Double pr = item.getPixelRectangleDouble(pixelObject.getPhotoDimension());
					String labelName = item.getLabelName();
						
					PixelDetectionRectangle pixelDetectionRectangle = 
						PixelsManager.createPixelDetectionRectangle(imageFileName,pr,labelName);
					String value;
					if ((value=item.getConfidence())!=null) {
						if (pixelDetectionRectangle.containsAttribute("confidence")) {
							pixelDetectionRectangle.addAttribute("confidence",value);
						}
					}
					pixelObject.addPixelRectangle(pixelDetectionRectangle);
					
					pixelObjectsMap.put(imagePath,pixelObject);
					
				} else {
					
					Message.printWarning(TAG,"No pixel detection object for image path : "+imagePath);
				}
			}				
			
			if (progress!=null && progress.shouldCancel()) {
				return null;
			}
			
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			// Returns what ImagePixelWriter produces for the grouped objects; an exception
			// anywhere returns null instead.
			return ImagePixelWriter.writePixelDetectionObjects(privateFlag,project,
					pixelDetectionList.toArray(new PixelDetectionObject[0]),progress);
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while import 2D boxes from local xml file (ContextInsights).");
		}
		
		return null;
	}	
	
	
	/**
	 * Variant of importPixelBoxesWithLocalXmlFile that resolves images by path instead of a
	 * data-set search and returns an int from writePixelDetectionObjects2. It returns -1 for an
	 * unreadable or empty box list, for cancellation and for any exception.
	 */
	protected static int importPixelBoxesWithLocalXmlFile2(boolean privateFlag,Project project,
			String xmlFile,ProgressMonitor progress) {
		
		try {
			
			ArrayList<Insight2DBox> insight2dBoxes;
			if ((insight2dBoxes=InsightUtil.read2DBoxes(xmlFile,progress))==null) {
				return -1;
			}

			int size = insight2dBoxes.size();
			Message.print(TAG,"Number of 2D boxes = "+size);
			if (size==0) {
				return -1;
			}

			if (progress!=null && progress.shouldCancel()) {
				return -1;
			}

			// get xml orbit-camera-link locations
			File projectDir = project.getProjectDirectory();
			
			// These links come from getOrbitCameraLinkLocations2 and are used as path prefixes by
			// createPixelObjectFromPath. With an empty map, the image path must exist as it is.
			HashMap<String,String> xmlOrbitCameraLinks = MappingUtil.getOrbitCameraLinkLocations2(projectDir,xmlFile);
			Message.print(TAG,"Number of 'orbit camera link' locations = "+xmlOrbitCameraLinks.size());
			
			// get image-dimension
			Dimension imageSize = project.getOriginalImageSize();
			Message.print(TAG,"Image dimension = "+imageSize);
			
			// has absolute pixel-values?
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(projectDir,false);
			Message.print(TAG,"Absolute pixel values? --> "+absolutePixelValues);

			if (progress!=null) {
				progress.newTask("Create 2D boxes",0.0,size);
			}
			
			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
			
			for (int i = 0; i < size; i++) {
				
				// update progress
				if (progress!=null) {
					progress.positionWithMessage(i,"Create 2D boxes "+(i+1)+"/"+size);
				}
				// cancel?
				if (progress!=null && progress.shouldCancel()) {
					break;
				}

				Insight2DBox item = insight2dBoxes.get(i);
				String imagePath = item.getImagePath();
				String imageFileName;
				
				// is item with existing image-path?
				PixelDetectionObject pixelObject;
				if ((pixelObject=pixelObjectsMap.get(imagePath))!=null) {
					
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
					
					imageFileName = pixelObject.getImageFileName();

					// get pixel-rectangle and label-name
					Rectangle2D.Double pr = item.getPixelRectangleDouble(pixelObject.getPhotoDimension());
					String labelName = item.getLabelName();
						
					
					PixelDetectionRectangle pixelDetectionRectangle = 
						PixelsManager.createPixelDetectionRectangle(imageFileName,pr,labelName);
					String value;
					if ((value=item.getConfidence())!=null) {
						if (pixelDetectionRectangle.containsAttribute("confidence")) {
							pixelDetectionRectangle.addAttribute("confidence",value);
						}
					}
					pixelObject.addPixelRectangle(pixelDetectionRectangle);
					
					continue;
				}
				
				// get pixel-object
				pixelObject = createPixelObjectFromPath(project,xmlOrbitCameraLinks,
						imagePath,absolutePixelValues,imageSize);
				
				// No data set is consulted. The object has no camera name or photo coordinate,
				// only a file name, a path and, for non-absolute values, a dimension.
				if (pixelObject!=null) {
					
					// add pixel-object
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
					
					imageFileName = pixelObject.getImageFileName();
					Rectangle2D.Double pr = item.getPixelRectangleDouble(pixelObject.getPhotoDimension());
					String labelName = item.getLabelName();
						
					PixelDetectionRectangle pixelDetectionRectangle = 
						PixelsManager.createPixelDetectionRectangle(imageFileName,pr,labelName);
					String value;
					if ((value=item.getConfidence())!=null) {
						if (pixelDetectionRectangle.containsAttribute("confidence")) {
							pixelDetectionRectangle.addAttribute("confidence",value);
						}
					}
					pixelObject.addPixelRectangle(pixelDetectionRectangle);
					
					pixelObjectsMap.put(imagePath,pixelObject);
					
				} else {
					
					Message.printWarning(TAG,"No pixel detection object for image path : "+imagePath);
				}
			}				
			
			if (progress!=null && progress.shouldCancel()) {
				return -1;
			}
			
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			return ImagePixelWriter.writePixelDetectionObjects2(privateFlag,project,
					pixelDetectionList.toArray(new PixelDetectionObject[0]),progress);
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while import 2D boxes from local xml file (ContextInsights).");
		}
		
		return -1;
	}	
	
	
	/**
	 * Import 2D boxes from Asset Inventory asset-snapshots.
	 * 
	 * @param project
	 * @param progress
	 * @return
	 */
	protected static int importPixelBoxesWithAssetSnapshots(boolean privateFlag,Project project,
			ArrayList<AssetSnapshot> assetSnapshots,ProgressMonitor progress) {
		
		// Null or empty snapshot lists, cancellation and exceptions all return -1. Otherwise the
		// int from writePixelDetectionObjects2 is passed back.
		if (assetSnapshots==null) {
			return -1;
		}
		
		try {
			
			int size = assetSnapshots.size();
			Message.print(TAG,"Number of asset snapshots = "+size);
			if (size==0) {
				return -1;
			}

			if (progress!=null && progress.shouldCancel()) {
				return -1;
			}

			// get project-directory
			File projectDir = project.getProjectDirectory();
			
			// get orbit-camera-link locations
			HashMap<String,String> orbitCameraLinks = new HashMap<String,String>();
			// The link map stays empty, so createPixelObjectFromPath takes its branch without
			// links: each snapshot's original image path must exist on disk and is used directly
			// as the planar path.
			Message.print(TAG,"Number of 'orbit camera link' locations = "+orbitCameraLinks.size());
			
			// get image-dimension
			Dimension imageSize = project.getOriginalImageSize();
			Message.print(TAG,"Image dimension = "+imageSize);
			
			// has absolute pixel-values?
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(projectDir,false);
			Message.print(TAG,"Absolute pixel values? --> "+absolutePixelValues);

			if (progress!=null) {
				progress.newTask("Create 2D boxes",0.0,size);
			}
			
			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
			
			for (int i = 0; i < size; i++) {
				
				// update progress
				if (progress!=null) {
					progress.positionWithMessage(i,"Create 2D boxes "+(i+1)+"/"+size);
				}
				// cancel?
				if (progress!=null && progress.shouldCancel()) {
					break;
				}
					
				AssetSnapshot assetSnapshot = assetSnapshots.get(i);
					
				File file;
				// A snapshot without an image file or pixel bounds is logged as an error and
				// skipped, and the rest of the list is still processed.
				if ((file=assetSnapshot.getOriginalImageFile())==null) {
					Message.printError(TAG,"No image file found!");
					continue;
				}
				
				Rectangle2D.Double pixelBounds;
				if ((pixelBounds=assetSnapshot.getPixelBounds())==null) {
					Message.printError(TAG,"No pixel rectangle found!");
					continue;
				}
				
				// set full image path!
				String imagePath = file.getPath();
					
				// A snapshot counts only if its image folder holds an ImagePixel config, checked
				// through PixelsManager on the parent folder of the full path.
				if (!PixelsManager.hasImagePixelConfig(FileSystem.getParentFile(imagePath))) {
					Message.printError(TAG,"No ImagePixel config found for '"+imagePath+"'!");
					continue;
				}

				PixelDetectionObject pixelObject;
				if ((pixelObject=pixelObjectsMap.get(imagePath))!=null) {
					
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
				
					// The pixel bounds are used as given and without a label. Unlike the Insight
					// boxes, no dimension-based conversion takes place.
					PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
							pixelObject.getImageFileName(),pixelBounds,null);
					pixelObject.addPixelRectangle(pixelDetectionRect);
					continue;
				}
				
				pixelObject = createPixelObjectFromPath(project,orbitCameraLinks,
						imagePath,absolutePixelValues,imageSize);
				
				if (pixelObject!=null) {
					
					// add pixel-object
					Message.print(TAG,"Add pixel-rectangle to the list : "+imagePath);
					
					PixelDetectionRectangle pixelDetectionRect = PixelsManager.createPixelDetectionRectangle(
							pixelObject.getImageFileName(),pixelBounds,null);
					pixelObject.addPixelRectangle(pixelDetectionRect);
					
					// Stored under the full image path only after its first rectangle is added, so
					// later snapshots of the same image append to this object.
					pixelObjectsMap.put(imagePath,pixelObject);
					
				} else {
					
					Message.printWarning(TAG,"No pixel detection object for image path : "+imagePath);
				}
			}				
			
			if (progress!=null && progress.shouldCancel()) {
				return -1;
			}
			
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			return ImagePixelWriter.writePixelDetectionObjects2(privateFlag,project,
					pixelDetectionList.toArray(new PixelDetectionObject[0]),progress);
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while import 2D boxes from asset snapshots (Asset Inventory).");
		}
		
		return -1;
	}

	
	
//                 F I N D    P H O T O    O B J E C T
//-----------------------------------------------------------------

	/**
	 * Search the photo-object in the data-set by file-name (and camera-name, if given).
	 * 
	 * @param project
	 * @param dataSet
	 * @param orbitFileName
	 * @param orbitCameraName
	 * @return PixelDetectionObject or null.
	 * @throws Exception
	 */
	private static PixelDetectionObject findPhotoObjectInDataSet(Project project,
			I_DataSet dataSet,String orbitFileName,String orbitCameraName) throws Exception {
	
		// A null data set means the project doesn't have it. Returning null lets callers fall
		// through from Panorama to Planar.
		if (dataSet==null) {
			return null;
		}
		ProjectType projectType;
		// Photo images are resolved through the project type, which must be a LocalProject; with
		// any other type this method returns null.
		if (!((projectType=project.getType()) instanceof LocalProject)) {
			return null;
		}		
		
		// The data set's CRS is used to express the photo's position on the returned object.
		String crs = dataSet.getDataSetDescription().getCRS();
		
		for (ModelDefinition modelDefinition : dataSet.getModelDefinitions()) {

			// attributes for searching for object (file-name, camera-name)
			AttributeRestriction attributeRestriction;
			String categoryName;
			
			// One search runs for each model definition, matching the file name and, when one is
			// given, the camera name. The first model with a usable hit ends the whole search.
			attributeRestriction = new AttributeRestriction(modelDefinition.getId());
			categoryName = "Attributes";
			
			attributeRestriction.add(new AttributeRestrictionItem(categoryName,
					PhotoAttributes.FILE_NAME.getName(),new Object[] {orbitFileName},false));
				
			if (orbitCameraName!=null) {
				attributeRestriction.add(new AttributeRestrictionItem(categoryName,
						PhotoAttributes.CAMERA_NAME.getName(),new Object[] {orbitCameraName},false));
			}
			
			ObjectHolder[] objectHolders;
			// A null result means no match in this model, and the loop continues with the next
			// definition.
			if ((objectHolders=dataSet.findObjects(attributeRestriction))==null) { continue; }

			for (int i = 0; i < objectHolders.length; i++) {
					
				ObjectWrapper objectWrapper = ObjectWrapper.fromHolder(dataSet, objectHolders[i]);
				
				PhotoImage photoImage;
				// Only PhotoImageFile results count; null or other photo images are skipped and
				// the next holder is tried. The image's first file name is taken as the planar
				// path.
				if ((photoImage=projectType.getPhotoImage(null,objectWrapper,null,null,null,null))!=null &&
						photoImage instanceof PhotoImageFile) {
					
					PhotoImageFile photoImageFile = (PhotoImageFile)photoImage;
					
					String planarPath = photoImageFile.getFileNames()[0];
				
					// read (if necessary) camera-name from the photo-object
					if (orbitCameraName==null) {
						// Without a camera name in the input, the name stored on the matched photo
						// object fills it in, so the returned object carries the photo's own
						// camera name.
						orbitCameraName = PhotoProject.getCameraName(objectWrapper.asDataSetObject());
					}
					
					PixelDetectionObject pixelObject = new PixelDetectionObject(orbitFileName,orbitCameraName,planarPath,
							AnnotatedDataSet.getPhotoCoord(crs,objectWrapper.getObject()));
					pixelObject.setPhotoAttributes(photoImage);
					return pixelObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get pixel-object from image-path
	 * by searching for photo-project-object in (Panorama/Planar) data-set with an given orbit-camera-link.
	 * 
	 * @return PixelDetectionObject or null.
	 */
	private static PixelDetectionObject createPixelObjectFromOrbitLink(Project project,
			I_DataSet dataSet,HashMap<String,String> orbitCameraLinks,String imagePath,
			boolean absolutePixelValues,Dimension expectedDim) throws Exception {
		
		if (dataSet==null) {
			return null;
		}
		
		ProjectType projectType;
		if (!((projectType=project.getType()) instanceof LocalProject)) {
			return null;
		}

		// getting camera-name from camera-directory on image-path
		String imageLocation = FileSystem.getParentFile(imagePath)+"/";
		String orbitCameraName = null;
			
		// With links present, the image's parent folder as given by FileSystem.getParentFile plus
		// a trailing '/' must be a key, or the method returns null at once. With no links, the
		// camera name stays null and the search uses the file name alone.
		if (orbitCameraLinks.size()>0) {
			
			if ((orbitCameraName=orbitCameraLinks.get(imageLocation))==null) {			
				Message.printWarning(TAG,"No 'camera name' found for 'orbit camera link' location : "+imageLocation);
				return null;
			}
		}
		
		String orbitFileName = FileSystem.getName(imagePath,false);
		String crs = dataSet.getDataSetDescription().getCRS();

		for (ModelDefinition modelDefinition : dataSet.getModelDefinitions()) {

			// attributes for searching for object (file-name, camera-name)
			AttributeRestriction attributeRestriction;
			String categoryName;
			
			attributeRestriction = new AttributeRestriction(modelDefinition.getId());
			categoryName = "Attributes";
				
			// add camera-name
			if (orbitCameraName!=null) {
					
				attributeRestriction.add(new AttributeRestrictionItem(categoryName,
						PhotoAttributes.CAMERA_NAME.getName(),new Object[] {orbitCameraName},false));
			}
			
			// add orbit-file name
			attributeRestriction.add(new AttributeRestrictionItem(categoryName,
				PhotoAttributes.FILE_NAME.getName(),new Object[] {orbitFileName},false));
				
			ObjectHolder[] objectHolders;
			if ((objectHolders=dataSet.findObjects(attributeRestriction))==null) { continue; }

			for (int i = 0; i < objectHolders.length; i++) {

				ObjectHolder objectHolder = objectHolders[i];
				
				ObjectWrapper objectWrapper = ObjectWrapper.fromHolder(dataSet, objectHolder);
						
				PhotoImage photoImage;
				if ((photoImage=projectType.getPhotoImage(null,objectWrapper,null,null,null,null))!=null &&
						photoImage instanceof PhotoImageFile) {
					
					PhotoImageFile photoImageFile = (PhotoImageFile)photoImage;
					
					// The photo's first file must have the same image format as the box's image
					// path. Otherwise a warning is logged and the next holder is tried, so a data
					// set that holds only other formats yields null.
					String planarPath = photoImageFile.getFileNames()[0];
	
					// will match with planar-path?
					if (PixelGenericImport.sameImageFormat(imagePath,planarPath)) {

						if (orbitCameraName==null) {
							orbitCameraName = PhotoProject.getCameraName(objectWrapper.asDataSetObject());
						}
						
						CRSCoordinate planarObjectCoord = AnnotatedDataSet.getPhotoCoord(crs,objectWrapper.getObject());
						
						PixelDetectionObject pixelObject;
						// For absolute values no dimension is set. Otherwise the expected size
						// from the project takes precedence, and only when it is null are the
						// photo's own attributes applied.
						if (absolutePixelValues) {
							pixelObject = new PixelDetectionObject(orbitFileName,orbitCameraName,planarPath,planarObjectCoord);
						} else {
							if (expectedDim != null) {
								pixelObject = new PixelDetectionObject(orbitFileName,orbitCameraName,planarPath,planarObjectCoord);
								pixelObject.setPhotoDimension(expectedDim);
							} else {
								pixelObject = new PixelDetectionObject(orbitFileName,orbitCameraName,planarPath,planarObjectCoord);
								pixelObject.setPhotoAttributes(photoImage);
							}
						}
						return pixelObject;
					}
										
					Message.printWarning(TAG,"Image format is not the same "+imagePath+" --> "+planarPath);
					
				} else {
					
					Message.printWarning(TAG,"No photo image for photo-object : "+objectHolder.toString());
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Builds a PixelDetectionObject straight from a file path, without a data-set search. Links
	 * map folder prefixes to camera directories under the project; without links, the path itself
	 * must exist. Returns null when the project isn't local, no prefix or directory matches, the
	 * file is absent, or a needed dimension can't be found.
	 */
	private static PixelDetectionObject createPixelObjectFromPath(Project project,
			HashMap<String,String> orbitCameraLinks,String imagePath,
			boolean absolutePixelValues,Dimension expectedDim) throws Exception {
		
		ProjectType projectType;
		if (!((projectType=project.getType()) instanceof LocalProject)) {
			return null;
		}
		
		
		String planarPath = null;
		if (orbitCameraLinks.size()!=0) {

			// --- Set planar path ---
			String matchedLocation = null;
			String matchedCameraDir = null;
			
			// When several locations are prefixes of imagePath, the longest one is used.
			for (String location : orbitCameraLinks.keySet()) {
				// For example, with '/in/cam/left/a.jpg' and the keys '/in/cam/' and
				// '/in/cam/left/', both pass this test, '/in/cam/left/' is kept, and the suffix
				// below becomes 'a.jpg'.
				if (!imagePath.startsWith(location)) continue;
				if (matchedLocation != null && location.length() <= matchedLocation.length()) continue;
				
				matchedLocation = location;
				matchedCameraDir = orbitCameraLinks.getOrDefault(location, null);
			}
			
			// matchedCameraDir is null both when no key is a prefix of the path and when the
			// matched key maps to null.
			if (matchedCameraDir == null) {
			
				Message.printWarning(TAG,"Camera directory not found!");
				return null;
				
			}
			
			File originalDir;
			// The camera directory is taken relative to the project directory with '/original'
			// appended, and is passed through MappingUtil.checkLinkDirectory before the existence
			// check.
			if ((originalDir=MappingUtil.checkLinkDirectory(new File(project.getProjectDirectory(),
					matchedCameraDir+"/original"),false)).exists()==false) {
				
				Message.printWarning(TAG,"Original directory not found!");
				return null;
				
			}
			
			// The part of the image path after the matched prefix is re-rooted under the original
			// directory, so any sub-folders below the prefix are kept.
			String suffix = imagePath.substring(matchedLocation.length());
			
			File planarFile;
			if ((planarFile=new File(originalDir,suffix)).exists()==false) {
						
				Message.printWarning(TAG,"Image file not exists!");			
				return null;
				
			}
			
			planarPath = planarFile.getAbsolutePath();
			
		}
		else {
			
			if (FileSystem.exists(imagePath)==false) {
				Message.printWarning(TAG,"Image path not exists!");
				return null;
			}
			
			planarPath = imagePath;
			
		}
		
		if (planarPath == null) {

			Message.printWarning(TAG,"Orbit image path not found!");
			return null;
			
		}
		// -----------------------
		
		
		String orbitFileName = FileSystem.getName(planarPath,false);
		
		PixelDetectionObject pixelObject;
		// Absolute values need no size. Otherwise the caller's expected dimension is used, falling
		// back to the size read from the image file, and if no size is found the method returns
		// null. Neither case sets a camera name or photo coordinate.
		if (absolutePixelValues) {
			pixelObject = new PixelDetectionObject(orbitFileName,null,planarPath,null);
		}
		else {
			Dimension dim;
			if (expectedDim != null)	dim = expectedDim;
			else	dim = PhotoImageFile.getImageSize(planarPath);
			
			if (dim == null) {
				Message.printWarning(TAG,"Image dimension not found!");
				return null;	
			}
			
			pixelObject = new PixelDetectionObject(orbitFileName,null,planarPath,null);
			pixelObject.setPhotoDimension(dim);
		}
		
		return pixelObject;
	}
	
	
//      I M P O R T    P I X E L S - N O T - C O N V E R T E D    F I L E
//------------------------------------------------------------------------

	/**
	 * Get pixel-objects from a pixels-not-converted file.
	 * 
	 * @param project
	 * @param sourceOption 0 = pixel-coordinates, 1 = pixel-rectangles
	 * @param notCovertedFile
	 * @param convertedFlag 
	 * @return PixelDetectionObject[]
	 */
	protected static PixelDetectionObject[] getPixelDetectionObjectsFromPixelsNotConvertedFile(
			Project project,int sourceOption,String notCovertedFile,boolean convertedFlag) {

		// Every failure returns an empty array. The null project is checked inside the try, so its
		// warning is logged like the others.
		try {
			Message.print(TAG,"Get pixel detection objects from pixels-not-converted file");
		
			if (project==null) {
				Message.printWarning(TAG,"No run!");
				return new PixelDetectionObject[0];
			}
		
			// read pixels-not-converted file
			PixelsNotConverted pixelsNotConverted;
			// convertedFlag is handed unchanged to PixelUtil.getPixelsNotConverted; this method
			// doesn't use it otherwise.
			if ((pixelsNotConverted=PixelUtil.getPixelsNotConverted(notCovertedFile,convertedFlag))==null) {
				Message.printWarning(TAG,"No pixels-not-converted object!");
				return new PixelDetectionObject[0];
			}

			String[] headers = pixelsNotConverted.getHeaders();
			
			// check first headers
			String[] headers2;
			// Acts as a gate on the header row: without the fields required for the option, no
			// record is read.
			if ((headers2=PixelGenericImport.hasRequiredHeaders(sourceOption,headers))==null) {
				Message.printWarning(TAG,"No required headers!");
				return new PixelDetectionObject[0];
			}

			// get data-sets of the project (if any)
			// 
			I_DataSet panoramaDataSet = project.getDataSet("Panorama");
			I_DataSet planarDataSet = project.getDataSet("Planar");

			HashMap<String,PixelDetectionObject> pixelObjectsMap = new HashMap<String,PixelDetectionObject>();
			
			// Records are string arrays aligned with headers. Each helper receives both, so values
			// are located through the header row rather than through fixed indexes in this method.
			ArrayList<String[]> dataRecords = pixelsNotConverted.getDataRecords();
			Message.print(TAG,"Number of data records = "+dataRecords.size());
			
			// get pixel objects
			for (int i = 0; i < dataRecords.size(); i++) {
				
				String[] record = dataRecords.get(i);
				
				String orbitFileName;
				// Both a file name and a camera name are required here, unlike the CSV and XML
				// readers where the camera is optional. A record without either is logged as an
				// error and skipped.
				if ((orbitFileName=PixelGenericImport.getOrbitFileName(headers,record))==null) {
					Message.printError(TAG,"No orbit filename!");
					continue;
				}
				
				String orbitCameraName;
				if ((orbitCameraName=PixelGenericImport.getOrbitCameraName(headers,record))==null) {
					Message.printError(TAG,"No orbit camera-name!");
					continue;
				}
				
				// lookup pixel-object with orbit-key
				String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
					
				// lookup pixel-object
				PixelDetectionObject pixelObject;
				if ((pixelObject=pixelObjectsMap.get(orbitKey))!=null) {
					
					// The option decides what each record becomes. For any value other than 0 or 1
					// nothing is added, and for a new key the found object is not stored.
					if (sourceOption==0) {
						Message.print(TAG,"Add pixel-coordinate to the list : "+orbitKey);
						pixelObject.addPixelCoordinate(createCoordinateFromNotConverted(
								pixelObject.getImageFileName(),headers,record));
					}
					else if (sourceOption==1) {
						Message.print(TAG,"Add pixel-rectangle to the list : "+orbitKey);
						pixelObject.addPixelRectangle(createRectangleFromNotConverted(
								pixelObject.getImageFileName(),headers,record));
					}
					continue;
				}
				
				pixelObject = findPhotoObjectInDataSet(project,panoramaDataSet,orbitFileName,orbitCameraName);
				if (pixelObject==null) {
					pixelObject = findPhotoObjectInDataSet(project,planarDataSet,orbitFileName,orbitCameraName);
				}		
				
				if (pixelObject!=null) {
					
					if (sourceOption==0) {
						Message.print(TAG,"Add pixel-coordinate to the list : "+orbitKey);
						pixelObject.addPixelCoordinate(createCoordinateFromNotConverted(
								pixelObject.getImageFileName(),headers,record));
						
						pixelObjectsMap.put(orbitKey,pixelObject);
					}
					else if (sourceOption==1) {
						Message.print(TAG,"Add pixel-rectangle to the list : "+orbitKey);
						pixelObject.addPixelRectangle(createRectangleFromNotConverted(
								pixelObject.getImageFileName(),headers,record));
						
						pixelObjectsMap.put(orbitKey,pixelObject);
					}
				} else {
					Message.printWarning(TAG,"No pixel detection object with orbit key : "+orbitKey);
				}
			}				
			
			ArrayList<PixelDetectionObject> pixelDetectionList = new ArrayList<PixelDetectionObject>();
			Set<String> keySet = pixelObjectsMap.keySet();
			for (String key : keySet) {
				pixelDetectionList.add(pixelObjectsMap.get(key));
			}
			return pixelDetectionList.toArray(new PixelDetectionObject[0]);
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while get pixel detection objects from pixels-not-converted file.");
		}
		return new PixelDetectionObject[0];
	}

	

	/**
	 * Create Pixel-Rectangle from CSV-record-values.
	 * 
	 * @param planarFileName
	 * @param headers
	 * @param csvValues
	 * @return
	 */
	private static PixelDetectionRectangle createRectangleFromNotConverted(String planarFileName,
			String[] headers,String[] csvValues) {
		
		// The corner values are located through the header row and used as integer pixels, without
		// any dimension-based conversion.
		int pixMinX = PixelGenericImport.getMinX_Value(headers,csvValues);
		int pixMinY = PixelGenericImport.getMinY_Value(headers,csvValues);
		int pixMaxX = PixelGenericImport.getMaxX_Value(headers,csvValues);
		int pixMaxY = PixelGenericImport.getMaxY_Value(headers,csvValues);
		
		PixelDetectionRectangle pixelRectangle = 
				PixelsManager.createPixelDetectionRectangle(planarFileName,
					ImagePixelUtils.getPixelRectangle(pixMinX,pixMinY,pixMaxX,pixMaxY),null);

		// Every column except 'Error message' (matched ignoring case) is copied as an attribute,
		// so the record's coordinates also appear as attribute strings. csvValues must be at least
		// as long as headers.
		for (int i = 0; i < headers.length; i++) {
			
			String header = headers[i];
			if (header.equalsIgnoreCase("Error message")) {
				continue;
			}
			pixelRectangle.addAttribute(header,csvValues[i]);
		}
		return pixelRectangle;
	}
	
	/**
	 * Create Pixel-Coordinate from CSV-record-values.
	 * 
	 * @param planarFileName
	 * @param headers
	 * @param csvValues
	 * @return
	 */
	private static PixelDetectionCoordinate createCoordinateFromNotConverted(String planarFileName,
			String[] headers,String[] csvValues) {

		// Same pattern for a point: x and y are taken through the header row, then every column
		// except 'Error message' is copied as an attribute.
		int pixelX = PixelGenericImport.getX_Value(headers,csvValues);
		int pixelY = PixelGenericImport.getY_Value(headers,csvValues);
		
		PixelDetectionCoordinate pixelCoordinate =
			PixelsManager.createPixelDetectionCoordinate(planarFileName,
				new Coord2dDouble(pixelX,pixelY),null);
		
		for (int i = 0; i < headers.length; i++) {
			
			String header = headers[i];
			if (header.equalsIgnoreCase("Error message")) {
				continue;
			}
			pixelCoordinate.addAttribute(header,csvValues[i]);
		}
		return pixelCoordinate;
	}
	
	/**
	 * Get (orbit-key/object) list from pixels-not-converted file.<br>
	 * - Coordinate (cam-name/file-name/x/y)<br>
	 * - Rectangle (cam-name/file-name/x-min/y-min/x-max/y-max)<br>
	 * 
	 * @param fileName
	 * @return
	 */
	protected static ArrayList<String> getListFromPixelsNotConvertedFile(String fileName) {

		try {
			// A null file name, an unreadable file or an exception returns null; otherwise the
			// result is a list of keys that may be empty.
			if (fileName == null) return null;
			
			Message.print(TAG,"Get list from pixels-not-converted file");
			
			// read pixels-not-converted file
			PixelsNotConverted pixelsNotConverted;
			// Always read with the flag false, unlike
			// getPixelDetectionObjectsFromPixelsNotConvertedFile, which passes its caller's flag.
			if ((pixelsNotConverted=PixelUtil.getPixelsNotConverted(fileName,false))==null) {
				Message.printWarning(TAG,"No pixels-not-converted object!");
				return null;
			}

			String[] headers = pixelsNotConverted.getHeaders();
			
			// A single record can contribute a coordinate key, a rectangle key, both or neither,
			// depending on which values it holds.
			ArrayList<String> strArr = new ArrayList<String>();
			
			ArrayList<String[]> dataRecords = pixelsNotConverted.getDataRecords();
			Message.print(TAG,"Number of data records = "+dataRecords.size());
			
			// get pixel objects
			for (int i = 0; i < dataRecords.size(); i++) {
				
				String[] record = dataRecords.get(i);
				
				String orbitFileName;
				if ((orbitFileName=PixelGenericImport.getOrbitFileName(headers,record))==null) {
					continue;
				}
				
				String orbitCameraName;
				if ((orbitCameraName=PixelGenericImport.getOrbitCameraName(headers,record))==null) {
					continue;
				}
				
				// lookup pixel-object with orbit-key
				String orbitKey = PixelUtil.getOrbitKey(orbitCameraName,orbitFileName);
					
				int pixelX = PixelGenericImport.getX_Value(headers,record);
				int pixelY = PixelGenericImport.getY_Value(headers,record);
				
				// Values must be strictly positive, so an x or y of 0 leaves the coordinate out;
				// for example, x 15 with y 0 gives no key.
				if (pixelX > 0 && pixelY > 0) {
					
					strArr.add(ImagePixelUtils.getPixelCoordinateKey(orbitKey,pixelX,pixelY));
					
				}
				
				int pixMinX = PixelGenericImport.getMinX_Value(headers,record);
				int pixMinY = PixelGenericImport.getMinY_Value(headers,record);
				int pixMaxX = PixelGenericImport.getMaxX_Value(headers,record);
				int pixMaxY = PixelGenericImport.getMaxY_Value(headers,record);
				
				// All four corners must be above 0, so a box that starts at column 0, such as (0,
				// 10, 50, 60), is not listed.
				if (pixMinX > 0 && pixMinY > 0 && pixMaxX > 0 && pixMaxY > 0) {
					
					strArr.add(ImagePixelUtils.getPixelRectangleKey(orbitKey,pixMinX,pixMinY,pixMaxX,pixMaxY));
					
				}
			}
		
			return strArr;
		
		} catch (Exception e) {
			Message.printError(TAG,e,"Error while get list from pixels-not-converted file.");
		}
		return null;
	}
}
