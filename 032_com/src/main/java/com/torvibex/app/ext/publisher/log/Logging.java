/*
 * Defines the column layouts of five publisher log tables, registers them with a LogManager, and
 * builds the fields that most log records share. Callers start from getBasicRecord, add the fields
 * specific to one table, and then pass the map to LogManager.pushRecord, which fills in the id.
 * The date helpers turn a Date into a number made only of digits by formatting it with a dotted
 * pattern and removing the dots. The three SimpleDateFormat instances are shared statics and
 * SimpleDateFormat is not thread-safe, so every use locks on the format object it uses.
 */
package com.torvibex.app.ext.publisher.log;

import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.services.login.publics.Login;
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
 * Provides access to the logging tables.
 * Column types: 4 integer, 5 long, 8 string.
 */
public class Logging
{
        /** Exceeded license restrictions */
        public static final String TABLE_LICENSE
                = "log_mm_publisher_license_exceeded";

        /** Current use: uptime, concurrent users, memory, throughput */
        public static final String TABLE_USE
                = "log_mm_publisher_current_use";

        /** Concurrent users */
        public static final String TABLE_CONCURRENT_USERS
                = "log_mm_publisher_user_logins";

        /** Image requests */
        public static final String TABLE_THROUGHPUT_VOLUME
                = "log_mm_publisher_image_requests";

        /** Accesses to publications */
        public static final String TABLE_PUBLICATIONS
                = "log_mm_publisher_publication_access";


        /**
         * Shared by getDateTimeLong and getBasicRecord; both lock on it before formatting.
         */
        private static SimpleDateFormat dateTimeFormat
                = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

        private static SimpleDateFormat dayFormat
                = new SimpleDateFormat("yyyy.MM.dd");

        private static SimpleDateFormat timeFormat
                = new SimpleDateFormat("HH.mm.ss");


        /**
         * Registers the license, use, user-login, image-request and publication tables. The order
         * has no effect because registerTable stores each definition in a map by name, and
         * registering a name again replaces its earlier definition.
         */
        public static void registerDefaultTables(LogManager manager)
        {
                registerLicenseTable(manager);
                registerUseTable(manager);

                List<ColumnDefinition> columns = new ArrayList<>();

                // The column must be named "id" and be of type 4 or 5 so that LogManager can read
                // the current maximum and store the next value.
                columns.add(new ColumnDefinition("id", 4));

                columns.add(new ColumnDefinition("date_time", 8, 20));

                columns.add(new ColumnDefinition("ip_address", 8, 40));

                columns.add(new ColumnDefinition("seat_id", 8, 100));

                columns.add(new ColumnDefinition("username", 8, 100));

                // getBasicRecord does not fill this field, so the caller must add it; otherwise
                // the column's empty value is inserted.
                columns.add(new ColumnDefinition("current_concurrent_users", 4));

                manager.registerTable(TABLE_CONCURRENT_USERS, columns);

                registerThroughputVolume(manager);

                registerPublications(manager);
        }


        /**
         * Formatting gives yyyy.MM.dd.HH.mm.ss, and removing the dots leaves 14 digits,
         * yyyyMMddHHmmss. That is too large for an int, so the result is parsed as a long.
         */
        public static Long getDateTimeLong(Date date)
        {
                synchronized (dateTimeFormat)
                {
                        return Long.parseLong(dateTimeFormat.format(date).replace(".", ""));
                }
        }


        /**
         * Gives the 8-digit number yyyyMMdd, which fits within the int range.
         */
        public static Integer getDay(Date date)
        {
                synchronized (dayFormat)
                {
                        return Integer.parseInt(dayFormat.format(date).replace(".", ""));
                }
        }

        /**
         * Gives HHmmss as an int, so any leading zeros disappear. For example, 00.00.07 becomes 7
         * and 09.05.03 becomes 90503.
         */
        public static Integer getTime(Date date)
        {
                synchronized (timeFormat)
                {
                        return Integer.parseInt(timeFormat.format(date).replace(".", ""));
                }
        }


        /**
         * Create a record with the common values (id, date_time, username,
         * seat_id, ip_address) filled in where available. The id is filled
         * in automatically when the record is pushed.
         */
        public static Map<String, Object> getBasicRecord(Login login,
                RequestHeaderReader header, HTTPQuery query)
        {
                // A new map is built on each call because pushRecord writes the id into the record
                // it receives.
                Map<String, Object> record = new HashMap<>();

                Date now = new Date();

                // A placeholder only: insertRecord replaces it with the table's maximum id plus
                // one.
                record.put("id", 0);

                synchronized (dateTimeFormat)
                {
                        // The value is stored as the dotted string, not as the number that
                        // getDateTimeLong returns.
                        record.put("date_time",
                                dateTimeFormat.format(now));
                }

                // Keys that are left out here become the column's empty value when the record is
                // inserted.
                if (login != null)
                {
                        record.put("username", login.getUserName());
                }

                if (query != null)
                {
                        // The value is taken from the request parameter named by
                        // AbstractService.SEAT_ID.
                        record.put("seat_id", query.getParameterValue(AbstractService.SEAT_ID));
                }

                // Both the header and the query are needed to work out the originating IP address.
                if (query != null && header != null)
                {
                        record.put("ip_address", HTTPUtil.getOriginatingIP(header, query));
                }

                return record;
        }


        /**
         * The caller supplies the publication, project, run, photo and restriction fields.
         * restriction_value and restriction_count are integers, so values that do not match the
         * column type are replaced with the empty value at insert.
         */
        public static void registerLicenseTable(LogManager manager)
        {
                List<ColumnDefinition> columns = new ArrayList<>();

                columns.add(new ColumnDefinition("id", 4));

                columns.add(new ColumnDefinition("date_time", 8, 20));

                columns.add(new ColumnDefinition("ip_address", 8, 40));

                columns.add(new ColumnDefinition("seat_id", 8, 100));

                columns.add(new ColumnDefinition("username", 8, 100));

                columns.add(new ColumnDefinition("publication", 8, 100));

                columns.add(new ColumnDefinition("project", 8, 100));

                columns.add(new ColumnDefinition("run", 8, 100));

                columns.add(new ColumnDefinition("photo", 8, 100));

                columns.add(new ColumnDefinition("restriction_type", 8, 100));

                columns.add(new ColumnDefinition("restriction_value", 4));

                columns.add(new ColumnDefinition("restriction_count", 4));

                manager.registerTable(TABLE_LICENSE, columns);
        }


        /**
         * This table has no ip_address, seat_id or username columns. Any such keys from
         * getBasicRecord are ignored, because insertRecord reads only the keys named in the
         * definitions.
         */
        public static void registerUseTable(LogManager manager)
        {
                List<ColumnDefinition> columns = new ArrayList<>();

                columns.add(new ColumnDefinition("id", 4));

                columns.add(new ColumnDefinition("date_time", 8, 20));

                // uptime is type 5, a long, while the memory and throughput figures are integers.
                columns.add(new ColumnDefinition("uptime", 5));

                columns.add(new ColumnDefinition("concurrent_users", 4));

                columns.add(new ColumnDefinition("memory_server", 4));
                columns.add(new ColumnDefinition("memory_panorama_projects", 4));
                columns.add(new ColumnDefinition("memory_panorama_service", 4));

                columns.add(new ColumnDefinition("throughput_volume", 4));

                columns.add(new ColumnDefinition("throughput_http_in", 4));
                columns.add(new ColumnDefinition("throughput_http_out", 4));

                manager.registerTable(TABLE_USE, columns);
        }



        /**
         * Every column after id must be supplied by the caller except the four common ones that
         * getBasicRecord fills.
         */
        public static void registerThroughputVolume(LogManager manager)
        {
                List<ColumnDefinition> columns = new ArrayList<>();

                columns.add(new ColumnDefinition("id", 4));

                columns.add(new ColumnDefinition("date_time", 8, 20));

                columns.add(new ColumnDefinition("ip_address", 8, 40));

                columns.add(new ColumnDefinition("seat_id", 8, 100));

                columns.add(new ColumnDefinition("username", 8, 100));

                columns.add(new ColumnDefinition("publication", 8, 100));

                columns.add(new ColumnDefinition("project", 8, 100));

                columns.add(new ColumnDefinition("run", 8, 100));

                columns.add(new ColumnDefinition("photo", 8, 100));

                columns.add(new ColumnDefinition("current_throughput_volume", 4, 100));

                manager.registerTable(TABLE_THROUGHPUT_VOLUME, columns);
        }



        /**
         * Adds only the publication name to the common columns.
         */
        public static void registerPublications(LogManager manager)
        {
                List<ColumnDefinition> columns = new ArrayList<>();

                columns.add(new ColumnDefinition("id", 4));

                columns.add(new ColumnDefinition("date_time", 8, 20));

                columns.add(new ColumnDefinition("ip_address", 8, 40));

                columns.add(new ColumnDefinition("seat_id", 8, 100));

                columns.add(new ColumnDefinition("username", 8, 100));

                columns.add(new ColumnDefinition("publication", 8, 100));

                manager.registerTable(TABLE_PUBLICATIONS, columns);
        }
}
