package com.torvibex.orbitx.publisher.util;

import com.torvibex.orbitx.publisher.log.Logging;
import com.torvibex.orbitx.publisher.service.statistics.TagPreset;
import com.torvibex.orbitx.publisher.service.statistics.TroughputDataPoint;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Collection of reusable functions.
 * 
 *
 * 
 */
public class PublisherUtil {

	/**
	 * Type of data grouping.
	 */
	public enum DataGrouping {
		HOUR, DAY, WEEK, MONTH
	}

	/**
	 * Slots returned per call for each grouping. One periodBack step shifts the window by exactly
	 * this many units, so consecutive pages neither overlap nor leave gaps.
	 */
	private static final Integer HOUR_SLOTS = 12;

	private static final Integer DAY_SLOTS = 7;

	private static final Integer WEEK_SLOTS = 8;

	private static final Integer MONTH_SLOTS = 4;

	/**
	 * Compiles array of TagPresets from given tag list.
	 * 
	 * @param value
	 * @return
	 */
	public static TagPreset[] compileTagPresets(List<String> value) {
		List<TagPreset> result = new ArrayList<TagPreset>();

		for (String tag : value) {
			// Stays true only when no preset with this tag exists yet. A repeated tag increments
			// the existing preset instead. Presets keep the order of first appearance.
			Boolean found = true;
			for (TagPreset tp : result) {
				if (tp.tag.equals(tag)) {
					tp.countUp();
					found = false;
				}
			}

			if (found) {
				TagPreset tp = new TagPreset(tag);
				result.add(tp);
			}
		}

		return result.toArray(new TagPreset[0]);
	}

	/**
	 * Compiles throughput history from data log table.
	 * 
	 * @param groupping
	 * @param periodBack
	 * @param tableLogTroughput
	 * @param clientTimeZone
	 * @return
	 */
	public static TroughputDataPoint[] compileTroughputHistory(DataGrouping groupping, Integer periodBack,
			I_Table tableLogTroughput, Integer clientTimeZone) {

		// clientTimeZone is in minutes, so 120 gives 7,200,000 ms. A null value fails on unboxing.
		Integer milisTimeZoneOffset = 1000 * 60 * clientTimeZone;
		String[] availableTimeZones = TimeZone.getAvailableIDs(milisTimeZoneOffset);

		String targetTimeZone = null;
		if (availableTimeZones.length > 0) {
			// The last ID with that offset is taken. With none, the calendar keeps the default
			// zone.
			targetTimeZone = availableTimeZones[availableTimeZones.length - 1];
		}

		List<TroughputDataPoint> result = new ArrayList<TroughputDataPoint>();

		// first, good old chief, we get the calendar
		Calendar cal = Calendar.getInstance();

		// in case we have some time zone, well set it then
		if (targetTimeZone != null && groupping != DataGrouping.HOUR) {
			// Hour slots are never moved into the client zone; only day, week and month slots are.
			cal.setTimeZone(TimeZone.getTimeZone(targetTimeZone));
		}

		// now, we need to set time interval to targeted one
		// for this I will start somewhere and go back
		Integer numberOfSlots = 0;
		Long calDateStart = null;
		Long calDateEnd = null;

		// first, we set 'end' to actual point in time
		int runPeriodBack = periodBack.intValue();

		// for the present period the calendar stays at the actual point in time
		if (runPeriodBack != 0) {
			// else we need to get some kind of data
			// so lets go back at first data

			switch (groupping) {
			// Moves back whole pages. For DAY with periodBack 1 this is 7 days, with periodBack 2
			// it is 14 days.
			case HOUR:
				cal.add(Calendar.HOUR, -runPeriodBack * HOUR_SLOTS);
				break;
			case DAY:
				cal.add(Calendar.DAY_OF_YEAR, -runPeriodBack * DAY_SLOTS);
				break;
			case WEEK:
				cal.add(Calendar.WEEK_OF_YEAR, -runPeriodBack * WEEK_SLOTS);
				break;
			case MONTH:
				cal.add(Calendar.MONTH, -runPeriodBack * MONTH_SLOTS);
				break;
			}
		}

		// .	now we get the total date end that will be used for one group to
		// work on
		calDateEnd = cal.getTimeInMillis();

		// Truncation happens after calDateEnd is read. Slot 0 therefore runs from the start of the
		// current unit up to that exact moment, not to the end of the unit.
		switch (groupping) {
		case HOUR:
			numberOfSlots = HOUR_SLOTS;
			// set milliseconds, seconds and minutes to be 0
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			calDateStart = cal.getTimeInMillis();
			break;
		case DAY:
			numberOfSlots = DAY_SLOTS;
			// set milliseconds, seconds, minutes and hours to be 0
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			calDateStart = cal.getTimeInMillis();
			break;
		case WEEK:
			numberOfSlots = WEEK_SLOTS;
			// set milliseconds, seconds, minutes and hours to be 0 and the day of week to Monday
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			// 2 is Calendar.MONDAY.
			cal.set(Calendar.DAY_OF_WEEK, 2);
			calDateStart = cal.getTimeInMillis();
			break;
		case MONTH:
			numberOfSlots = MONTH_SLOTS;
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			calDateStart = cal.getTimeInMillis();
			break;
		}

		// and now we run over all the period slots we have
		for (int i = 0; i < numberOfSlots; i++) {
			Long start, end;

			// Later slots each cover one whole unit and end where the previous slot began. cal
			// still holds that start from the truncation or from the previous step.
			if (i == 0) {
				start = calDateStart;
				end = calDateEnd;
			} else {
				// the end of this slot is the start of the previous one
				end = cal.getTimeInMillis();

				// we run all in backward way, so we can move in time
				// even the original calendar instance
				switch (groupping) {
				case HOUR:
					cal.add(Calendar.HOUR, -1);
					break;
				case DAY:
					cal.add(Calendar.DAY_OF_YEAR, -1);
					break;
				case WEEK:
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case MONTH:
					cal.add(Calendar.MONTH, -1);
					break;
				}

				start = cal.getTimeInMillis();
			}

			Long[] startArray = new Long[] { start };
			Long[] endArray = new Long[] { end };
			// The start bound is inclusive and the end bound exclusive, so a row stamped exactly on
			// a boundary matches only one slot.
			RowFilterRestriction startRestriction = new RowFilterRestriction("timestamp", ">=", startArray);
			RowFilterRestriction endRestriction = new RowFilterRestriction("timestamp", "<", endArray);
			RowFilter rf = new RowFilter();
			rf.addRestriction(startRestriction);
			rf.addRestriction(endRestriction);

			// A slot with no rows, or one whose query fails, reports 0.
			Long thru_out = 0L;
			Long thru_in = 0L;
			// take the given interval and compile throughput
			try {
				ColumnFilter cf = new ColumnFilter();
				cf.addColumnName("throughput_out");
				I_QueryResult itr = tableLogTroughput.query(5, cf, rf, null);
				while (itr.next()) {
					// Each row overwrites the value, so only the last row returned is kept.
					thru_out = itr.getLong(1);
				}

				cf = new ColumnFilter();
				cf.addColumnName("throughput_in");
				itr = tableLogTroughput.query(5, cf, rf, null);
				while (itr.next()) {
					thru_in = itr.getLong(1);
				}
			} catch (Exception ex) {
				// The error is only logged; the slot is still added with whatever values were read
				// before it.
				Message.printError("PublisherUtil", ex, "Error reading troughput log table.");
			}

			// and we put some data
			int dpIndex = 0;
			switch (groupping) {
			case HOUR:
				// Index across pages. For DAY with periodBack 2 and i 3 it gives 3 + 7 * 2 = 17.
				dpIndex = i + (HOUR_SLOTS * periodBack.intValue());
				break;
			case DAY:
				dpIndex = i + (DAY_SLOTS * periodBack.intValue());
				break;
			case WEEK:
				dpIndex = i + (WEEK_SLOTS * periodBack.intValue());
				break;
			case MONTH:
				dpIndex = i + (MONTH_SLOTS * periodBack.intValue());
				break;
			}

			String dateTime;
			synchronized (Logging.DAY_TIME_FORMAT) {
				dateTime = Logging.DAY_TIME_FORMAT.format(new Date(start));
			}
			result.add(new TroughputDataPoint(dpIndex, start, dateTime, thru_in,
					thru_out));
		}

		return result.toArray(new TroughputDataPoint[0]);
	}

}
