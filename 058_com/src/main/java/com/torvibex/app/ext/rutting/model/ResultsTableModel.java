/*
 * Read-only Swing table model over a list of RuttingResult rows, with two column layouts chosen by
 * the option flag. True shows ID, surface and maximum angle, false shows ID, minimum angle and
 * maximum angle. A null flag gives no columns. Rows are only added through addResult, and cells
 * are served as formatted strings from RuttingResult.
 */
package com.torvibex.app.ext.rutting.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ResultsTableModel extends AbstractTableModel
{
	/**
	 * Column indexes used when the option is true.
	 */
	public final static int INDEX_ID = 0;
	public final static int INDEX_SURFACE = 1;
	public final static int INDEX_ANGLE_MAX = 2;

	/**
	 * Column indexes used when the option is false. The ID and maximum-angle positions are the
	 * same in both layouts.
	 */
	public final static int INDEX_ID2 = 0;
	public final static int INDEX_ANGLE_MIN2 = 1;
	public final static int INDEX_ANGLE_MAX2 = 2;

	/**
	 * Selects the column layout. Null is allowed and gives a table with no columns.
	 */
	private Boolean option;

	private ArrayList<RuttingResult> results;

	public ResultsTableModel(Boolean option)
	{
		this.option = option;

		this.results = new ArrayList<RuttingResult>();
	}

	public boolean getOption()
	{
		// A null option is reported as false here, although getColumnCount treats null as zero
		// columns.
		if(this.option == null)
		{
			return false;
		}

		return this.option;
	}

	public void addResult(RuttingResult result)
	{
		this.results.add(result);
	}

	@Override
	public int getRowCount()
	{
		return this.results.size();
	}

	@Override
	public int getColumnCount()
	{
		if(this.option == null)
		{
			return 0;
		}

		// Both layouts have three columns, so only a null option changes the count.
		if(this.option)
		{
			return 3; 
		}
		else
		{
			return 3;
		}
	}

	@Override
	public String getColumnName(int i)
	{
		if(this.option == null)
		{
			// When no label applies, the header is the index as text, for example column 2 gives
			// "2".
			return i + "";
		}

		if(this.option)
		{
			if(i == INDEX_ID)
			{
				return Settings.getLanguage("rutting.table.model.id", "ID");
			}
			else if(i == INDEX_SURFACE)
			{
				return Settings.getLanguage("rutting.table.model.surface", "Surface");
			}
			else if(i == INDEX_ANGLE_MAX)
			{
				return Settings.getLanguage("rutting.table.model.angle_max", "Angle Max.");
			}
		}
		else
		{
			if(i == INDEX_ID2)
			{
				return Settings.getLanguage("rutting.table.model.id", "ID");
			}
			else if(i == INDEX_ANGLE_MIN2)
			{
				return Settings.getLanguage("rutting.table.model.angle_min", "Angle Min.");
			}
			else if(i == INDEX_ANGLE_MAX2)
			{
				return Settings.getLanguage("rutting.table.model.angle_max", "Angle Max.");
			}
		}

		return i + "";
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// An empty list returns "" before any list access.
		if(this.results.size() == 0)
		{
			return "";
		}

		if(this.option == null)
		{
			return "";
		}

		if(this.option)
		{
			// The row must lie in 0 to size minus 1, or ArrayList throws
			// IndexOutOfBoundsException.
			RuttingResult result = this.results.get(row);

			if(column == INDEX_ID)
			{
				return result.getIdShort();
			}
			else if(column == INDEX_SURFACE)
			{
				return result.getSurface();
			}
			else if(column == INDEX_ANGLE_MAX)
			{
				return result.getAngleMax();
			}
		}
		else
		{
			RuttingResult result = this.results.get(row);

			if(column == INDEX_ID2)
			{
				return result.getIdShort();
			}
			else if(column == INDEX_ANGLE_MIN2)
			{
				return result.getAngleMin();
			}
			else if(column == INDEX_ANGLE_MAX2)
			{
				return result.getAngleMax();
			}
		}

		// Column indexes outside the layout fall through to an empty cell.
		return "";
	}

	public RuttingResult getRecord(int row)
	{
		return this.results.get(row);
	}

	@Override
	public boolean isCellEditable(int i, int j)
	{
		return false;
	}
}
