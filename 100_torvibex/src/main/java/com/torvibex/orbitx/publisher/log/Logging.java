package com.torvibex.orbitx.publisher.log;

import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.table.ColumnDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic Utils functions and constants for the logging.
 */
public class Logging {

    // Table names
    //

    /** Publication login table, one instance every time someone connects to a
     * publication  */
    public static final String TABLE_PUBLICATION_LOGIN = "log_publisher_publication_logins";

    /** Throughput table. */
    public static final String TABLE_TRAFFIC = "log_publisher_throughput";

    /** Uptime table. */
    public static final String TABLE_UPTIME = "log_publisher_up_time";

    /** List of interactions for publications, these can be map pans, clicks,
     * package downloads or whatever subsystems may want to log. */
    public static final String TABLE_EVENT = "log_publisher_publication_events";

    /**
     * Table for user sessions, each entry holds the start and stop time of a session.
     */
    public static final String TABLE_SESSION = "log_publisher_publication_sessions";

    // Date format.
    //

    public static SimpleDateFormat DAY_TIME_FORMAT = new SimpleDateFormat(
            "yyyy.MM.dd.HH.mm.ss");
    /**
     * DAY_TIME_FORMAT gives 19 characters, which fits the 20-character date_time columns.
     */
    private static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat(
            "yyyy.MM.dd");
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "HH.mm.ss");

    /**
     * Return date -> {@link Long} (YYYYMMDDHHMMSS)
     *
     * @param date Date object.
     *
     * @return Long.
     */
    public static Long getDateTimeLong(Date date) {
        // Removing the dots leaves 14 digits, which exceeds the int range, hence the long.
        synchronized(DAY_TIME_FORMAT) {
            return Long.parseLong(DAY_TIME_FORMAT.format(date).replace(".", ""));
        }
    }

    /**
     * Return date -> {@link Integer} (YYYYMMDD)
     *
     * @param date Date object.
     *
     * @return Integer.
     */
    public static Integer getDay(Date date) {
        // Eight digits always fit in an int.
        synchronized(DAY_FORMAT) {
            return Integer.parseInt(DAY_FORMAT.format(date).replace(".", ""));
        }
    }

    /**
     * Return date -> {@link Integer} (HHMMSS)
     *
     * @param date Date object.
     *
     * @return Integer.
     */
    public static Integer getTime(Date date) {
        // Leading zeros are lost: 09.05.00 becomes 90500, while 12.30.05 becomes 123005.
        synchronized(TIME_FORMAT) {
            return Integer.parseInt(TIME_FORMAT.format(date).replace(".", ""));
        }
    }

    /**
     * Register default tables to log manager.
     */
    public static void registerDefaultTables(LogManager logManager) {
        // List of logins to publications on the system.
        List<ColumnDefinition> logins = new ArrayList<>();
        // Every table starts with an "id" column, because LogManager derives new ids from it. The
        // order added here is the order of values in each inserted row.
        logins.add(new ColumnDefinition("id", 4));
        logins.add(new ColumnDefinition("timestamp", 5));
        logins.add(new ColumnDefinition("date_time",
                8, 20));
        logins.add(new ColumnDefinition("ip_address",
                8, 40));
        logins.add(new ColumnDefinition("username",
                8, 100));
        logins.add(new ColumnDefinition("publication_id", 5));
        logins.add(new ColumnDefinition("publication_name",
                8, 100));
        // These two names, together with the seven above, must match the signature that LogManager
        // checks before adding these columns to older login tables.
        logins.add(new ColumnDefinition("concurrent_session_publisher", 4));
        logins.add(new ColumnDefinition("concurrent_session_publication", 4));
        // Registering replaces any earlier definitions for the same name.
        logManager.registerTable(TABLE_PUBLICATION_LOGIN, logins);

        // Register traffic table fields.
        List<ColumnDefinition> traffic = new ArrayList<>();
        traffic.add(new ColumnDefinition("id", 4));
        traffic.add(new ColumnDefinition("timestamp", 5));
        traffic.add(new ColumnDefinition("date_time",
                8, 20));
        traffic.add(new ColumnDefinition("throughput_in",
                5));
        traffic.add(new ColumnDefinition("throughput_out",
                5));
        logManager.registerTable(TABLE_TRAFFIC, traffic);

        // Register events table fields.
        List<ColumnDefinition> events = new ArrayList<>();
        events.add(new ColumnDefinition("id", 4));
        events.add(new ColumnDefinition("timestamp", 5));
        events.add(new ColumnDefinition("date_time",
                8, 20));
        events.add(new ColumnDefinition("ip_address",
                8, 40));
        events.add(new ColumnDefinition("event_name",
                8, 40));
        events.add(new ColumnDefinition("username",
                8, 100));
        events.add(new ColumnDefinition("publication_id", 5));
        events.add(new ColumnDefinition("publication_name",
                8, 100));
        logManager.registerTable(TABLE_EVENT, events);

        // Register uptime table fields.
        List<ColumnDefinition> uptime = new ArrayList<>();
        uptime.add(new ColumnDefinition("id", 4));
        uptime.add(new ColumnDefinition("timestamp", 5));
        uptime.add(new ColumnDefinition("date_time",
                8, 20));
        uptime.add(new ColumnDefinition("uptime",
                5));
        logManager.registerTable(TABLE_UPTIME, uptime);

        // Register user sessions table fields.
        List<ColumnDefinition> userSessions = new ArrayList<>();
        userSessions.add(new ColumnDefinition("id", 4));
        // Sessions have start and stop columns instead of "timestamp" and "date_time", so
        // getBasicLogRecord fields do not fit this table.
        userSessions.add(new ColumnDefinition("timestamp_start", 5));
        userSessions.add(new ColumnDefinition("date_time_start",
                8, 20));
        userSessions.add(new ColumnDefinition("timestamp_stop", 5));
        userSessions.add(new ColumnDefinition("date_time_stop",
                8, 20));
        userSessions.add(new ColumnDefinition("ip_address",
                8, 40));
        userSessions.add(new ColumnDefinition("username",
                8, 100));
        userSessions.add(new ColumnDefinition("publication_id", 5));
        userSessions.add(new ColumnDefinition("publication_name",
                8, 100));
        logManager.registerTable(TABLE_SESSION, userSessions);
    }

    /**
     * Get basic log record from HTTP message.
     *
     * @param username Username or null if not logged in
     * @param request Request header.
     * @param query Request query.
     *
     * @return Basic record with default ID and time.
     */
    public static Map<String, Object> getBasicLogRecord(String username,
                                                        RequestHeaderReader request, HTTPQuery query) {
        Date d = new Date();

        Map<String, Object> record = new HashMap<>();
        // Zero is only a placeholder. LogManager replaces it with the next id on insert.
        record.put("id", 0);
        record.put("timestamp", d.getTime());
        synchronized(Logging.DAY_TIME_FORMAT) {
            record.put("date_time", Logging.DAY_TIME_FORMAT.format(d));
        }

        // Anonymous records leave username out, and the insert fills the column's empty value.
        if(username != null) {
            record.put("username", username);
        }

        // The IP address is only set when both request and query are given.
        if(query != null && request != null) {
            // IP address of surfer.
            String ipAddress = HTTPUtil
                    .getOriginatingIP(request, query);
            record.put("ip_address", ipAddress);
        }

        return record;
    }

    /**
     * Get basic session log record from user details.
     *
     * @param username Username for the session
     * @param sessionStart Time at the start of the user's session.
     * @param ipAddress IP address of the connecting user.
     *
     * @return Basic record with default ID and time.
     */
    public static Map<String, Object> getBasicSessionLogRecord(String username,
                                                               Long sessionStart, String ipAddress) {
        Date d = new Date();
        // sessionStart must not be null, because unboxing it for the Date would throw.
        Date startTime = new Date(sessionStart);

        Map<String, Object> record = new HashMap<>();
        record.put("id", 0);
        // The stop time is taken as now, so the record should be built when the session ends.
        record.put("timestamp_stop", d.getTime());
        record.put("timestamp_start", startTime.getTime());
        synchronized(Logging.DAY_TIME_FORMAT) {
            record.put("date_time_stop", Logging.DAY_TIME_FORMAT.format(d));
            record.put("date_time_start", Logging.DAY_TIME_FORMAT.format(startTime));
        }
        // A null ipAddress is stored as is and becomes the column's empty value on insert.
        record.put("ip_address", ipAddress);

        if(username != null) {
            record.put("username", username);
        }

        return record;
    }
}
