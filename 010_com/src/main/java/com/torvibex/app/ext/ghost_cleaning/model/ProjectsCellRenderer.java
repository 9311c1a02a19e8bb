/*
 * Renders each cell of the projects table. It maps the view row to a model row through the
 * SortedTableModel and reads the raw value from the underlying model. The DEM, fence and analyzed
 * columns show a green dot when the value's text is "true" and a red dot otherwise, while every
 * other column shows a text field. Rows are highlighted from the table's selected rows, and text
 * belonging to a project that the GhostCleaningTab reports as open is drawn in bold.
 */
package com.torvibex.app.ext.ghost_cleaning.model;

import com.torvibex.app.ext.ghost_cleaning.tab.GhostCleaningTab;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * Project cell renderer
 * 
 *
 */
public final class ProjectsCellRenderer implements TableCellRenderer {
	
	/*******/
	
	/** Ghost cleaning tab **/
	private GhostCleaningTab ghostCleaningTab;
	
	/** Table model **/
	private SortedTableModel tableModel;
	
	/*******/
	
	/**
	 * Constructor
	 */
	public ProjectsCellRenderer(GhostCleaningTab ghostCleaningTab, SortedTableModel tableModel)
	{
		// The tab supplies the project shown at a row and says whether that project's OGC file is
		// open; only the bold style depends on it.
		this.ghostCleaningTab = ghostCleaningTab;
		this.tableModel = tableModel;
	}
	
	/*******/
	
	/**
	 * Load icon signature
	 * 
	 * @param	resourceName	The resource name
	 * @return	ImageIcon
	 */
	private static ImageIcon loadIcon(String resourceName) 
	{
		// The image is looked up and wrapped again on every boolean cell paint; nothing here
		// caches the icon.
		Image i = Resources.getImage(resourceName);
		return new ImageIcon(i);
	}
	
	/*******/
	
	/**
	 * Get the row is selected or not
	 *
	 * @return	True : row is selected, otherwise False
	 */
	private static boolean isRowSelected(JTable table, int row)
	{
		// A linear scan of the selected view rows. For example, with rows {2, 5} selected and row
		// 5, it matches on the second pass and returns true.
		int[] selectedIndices = table.getSelectedRows();
		for (int i=0; i<selectedIndices.length; i++)
		{
			if (selectedIndices[i]==row) return true;
		}	
		
		// It is reached when the selection is empty or no selected index equals row.
		return false;
	}
	

	/*******/

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
		// Determine the model row corresponding to row.
        int modelRow = this.tableModel.getUnsortedRowIndex(row);
        
        //The values from the model
        Object modelValue = this.tableModel.getUnderlyingTableModel().getValueAt(modelRow,col);
        
      //Is open project
		boolean isOpenProject = false;
		//Get project
		OGCProject project = this.ghostCleaningTab.getProjectData(row);
		// When the tab returns null for this row, the row is drawn as not open and nothing is
		// bold.
		if (project!=null) 
		{
			//OGC file
			File ogc = project.getOGCFile();
			// Projects are matched by their OGC file, not by row position.
			isOpenProject = this.ghostCleaningTab.isOpen(ogc);
		}
      
        //Object value
        String modelValueString = modelValue.toString();
        
        //Booleans
        if (col==ProjectsTableModel.INDEX_DEM || col==ProjectsTableModel.INDEX_FENCE || col==ProjectsTableModel.INDEX_ANALYZED)
        {
        	//Get value
        	String value1 = modelValue.toString();
        	//Yes
        	if (value1.equals("true"))
        	{
        		// Only the exact string "true" gets the green dot. ProjectsTableModel produces
        		// that text by concatenating a boolean.
        		JLabel label = OrbitComponents.createLabel(ProjectsCellRenderer.loadIcon("ogx_dot8_green.png"));
                label.setHorizontalAlignment(JTextField.CENTER); 
                //Table cell is selected
                if (isRowSelected(table,row)) 
                {
                	// The label must be opaque for the selection background to be painted. A
                	// non-opaque label lets the table behind it show through.
                	label.setOpaque(true);
                	label.setBackground(table.getSelectionBackground());
                }
                else 
                {
                	label.setOpaque(false);
                	label.setBackground(table.getBackground());
                }
                //Return cell
                return label;
        	}
        	//No
        	else
        	{
        		// Any other text gets the red dot, including "false" and the empty string an empty
        		// model returns.
        		JLabel label = OrbitComponents.createLabel(ProjectsCellRenderer.loadIcon("ogx_dot8_red.png"));
                label.setHorizontalAlignment(JTextField.CENTER); 
                //Table cell is selected
                if (isRowSelected(table,row)) 
                {
                	label.setOpaque(true);
                	label.setBackground(table.getSelectionBackground());
                }
                else 
                {
                	label.setOpaque(false);
                	label.setBackground(table.getBackground());
                }
                //Return cell
                return label;
        	}
        }
 		//Text 
 		else
 		{
 			//Create text 
 	        JTextField text = OrbitComponents.createTextField();
 	        
 	        //Alignment
 	       if (col==ProjectsTableModel.INDEX_LABEL) 
	        	text.setHorizontalAlignment(JTextField.LEFT);
 	        else
 	        	text.setHorizontalAlignment(JTextField.CENTER); 
 	        
 	       //Set text
 	      text.setText(modelValueString);
 	        
 	        //Table cell is selected
	        if (isRowSelected(table,row)) 
	        {
	        	// Background and foreground change together so the text stays readable on the
	        	// selection colour.
	        	text.setOpaque(true);
	        	text.setBackground(table.getSelectionBackground());
	        	text.setForeground(table.getSelectionForeground());
	        }
	        else 
	        {
	        	// Unselected text uses the table's normal colours and is transparent like the dot
	        	// labels.
	        	text.setOpaque(false);
	        	text.setBackground(table.getBackground());
	        	text.setForeground(table.getForeground());
	        }
	        //Set bold style to open project
	        if (isOpenProject)
	        	text.setFont(text.getFont().deriveFont(Font.BOLD));
	        
	        //Return cell
	        return text;
 		}
	}

}
