package com.torvibex.orbitx.server.iosx.admin;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

/**
 * A utility program that can be used to attempt to measure the efficiency
 * of an IOS server. The program is run in the context in which it
 * is desired to measure the performance- eg, on a server on the other side
 * of the internet from the IOS server. A configuration file must be specified
 * that describes the type of test to make.
 * <p>
 * A number of worker threads actually make the requests. The number of
 * threads used is configurable.
 * <p>
 * Note that this is only an attempt to measure the performance of an IOS.
 * Factors like Internet latency may mean that the results produced do not
 * truly reflect the performance of the IOS. However, if IOS performance is
 * measured by invoking it on a machine network-adjacent to the IOS server
 * the results should be reasonably accurate, unless different threads are
 * likely to make requests for the same data at the same time (in which
 * case caching will make the performance measured non-repeatable).
 */
public final class IOSBenchmark {
    // Count of the total number of bytes downloaded
    private long bytesDownloaded = 0L;

    // Time in milliseconds taken to complete all the requests
    private long elapsedMillis = 0L;

    private IOSBenchmark() {
    }

    /**
     * Requests a URL and downloads all data from it.
     * 
     * @param    url                    URL to fetch. This method is typically used
     *                                  to fetch a map image of some kind.
     * @param    bytes                The array holding data fetched from
     *                                  the response to the HTTP request. A
     *                                  an array is allocated once and
     *                                  reused for subsequent requests for
     *                                  efficiency.
     *                                  
     * @exception Exception	            Thrown if an error occurs. 
     */
    private void downloadUrl(String url, byte[] bytes) throws Exception {
        // Get a connection to the URL and indicate that input only is required
        URL u = new URL(url);
        URLConnection connection = u.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);

        // Read as many bytes as possible from the URLConnection and update the
        // count of total bytes downloaded so far. This is synchronized and so
        // the contention for access to the variable is likely to be fairly 
        // high. But this is a testing program so that should not matter very
        // much
        InputStream is = connection.getInputStream();
        int bytesRead;

        try {
            while ((bytesRead = is.read(bytes)) > 0) {
                synchronized (this) {
                    bytesDownloaded += bytesRead;
                }
            }
        } finally {
            is.close();
        }
    }

    /**
     * Runs the requests. For each request a URL for a map image is built of
     * the form specified in the configuration file. The image is then read
     * completely from the URL (so that the bytes downloaded counter can be
     * updated and the URL closed.
     * 
     * @param    config    Test configuration information
     * @param    index    Unique run request index
     */
    private void runRequests(Properties config, int index) {
        // Get configuration parameters specific to building the request
        String brUrl = config.getProperty("URL");
        double minX = Double.parseDouble(config.getProperty("MIN_X"));
        double minY = Double.parseDouble(config.getProperty("MIN_Y"));
        double maxX = Double.parseDouble(config.getProperty("MAX_X"));
        double maxY = Double.parseDouble(config.getProperty("MAX_Y"));
        int width = Integer.parseInt(config.getProperty("WIDTH"));
        int height = Integer.parseInt(config.getProperty("HEIGHT"));
        String format = config.getProperty("FORMAT");

        // Get the typical width of a request image. The width of the image is
        // used as a characteristic scale for a request image
        double requestWidth = Double.parseDouble(config
                .getProperty("TYPICAL_WIDTH"));

        // Get the number of times to make requests
        int nRequests = Integer.parseInt(config.getProperty("REQUEST_COUNT"));

        // Initialize the random number generator. Seed it with a fixed number
        // to generate the same results on each run. Construct an array to 
        // give to the downloadUrl method for reading requested data 
        Random r = new Random(20060710 + index);
        byte[] bytes = new byte[1024];
        System.out.println(index + ": Making " + nRequests + " requests");

        for (int i = 0; i < nRequests; i++) {
            try {
                if (i % 10 == 0) {
                    System.out.println(index + ": Requesting view " + i);
                }

                // Choose a random location and width for the request window
                double regionWidth;
                double regionHeight;

                regionWidth = requestWidth * (0.5 + r.nextDouble());
                regionHeight = regionWidth / width * height;

                // Compute the extent and build a complete request
                double minRequestX = minX + r.nextDouble() * (maxX - minX);

                if (minRequestX + regionWidth > maxX) {
                    minRequestX = maxX - regionWidth;
                }

                double minRequestY = minY + r.nextDouble() * (maxY - minY);

                if (minRequestY + regionHeight > maxY) {
                    minRequestY = maxY - regionHeight;
                }

                String maxRequestX = minRequestX + regionWidth + "";
                String maxRequestY = minRequestY + regionHeight + "";

                String transformedUrl;

                transformedUrl = replaceToken(brUrl, "<BBOX>", minRequestX + ","
                        + minRequestY + "," + maxRequestX + "," + maxRequestY);
                transformedUrl = replaceToken(transformedUrl, "<WIDTH>", width
                        + "");
                transformedUrl = replaceToken(transformedUrl, "<HEIGHT>", height
                        + "");
                transformedUrl = replaceToken(transformedUrl, "<FORMAT>",
                        format);
                downloadUrl(transformedUrl, bytes);
            } catch (Exception ex) {
                System.out.println("Error while fetching view");
                ex.printStackTrace();
            }
        }

        System.out.println(index + ": Made all " + nRequests + " requests");
    }

    /**
     * Runs the benchmark. Worker threads (a number set in the configuration,
     * the default of which is four) are allocated and each runs a pass of the
     * client requests. The time taken (in milliseconds) to perform requests
     * for all threads is set in the elapsedMillis variable.
     * 
     * @param    config    Configuration information for the test to run
     */
    private void runBenchmark(final Properties config) {
        // Allocate workers and start them all running, then wait for all of
        // them to finish. The time measured includes constructing the array
        // and the threads.
        long startMillis = System.currentTimeMillis();

        final int nThreads = Integer.parseInt(config.getProperty("THREADS", "4"));
        Thread[] requestThread = new Thread[nThreads];

        for (int threadIndex = 0; threadIndex < nThreads; threadIndex++) {
            final int index = threadIndex;
            requestThread[threadIndex] = new Thread(new Runnable() {
                public void run() {
                    runRequests(config, index);
                }
            });
            requestThread[threadIndex].start();
        }

        for (int threadIndex = 0; threadIndex < nThreads; threadIndex++) {
            try {
                requestThread[threadIndex].join();
            } catch (InterruptedException ex) {
            }
        }

        elapsedMillis = System.currentTimeMillis() - startMillis;
    }

    /**
     * Simple search and replace utility method. Replaces the first occurrence
     * of a token within a source string with a replacement. Returns a new
     * string constructed with the replaced value, or the original input string
     * if no token was found.
     * 
     * @param    input            Source string to search
     * @param    searchToken        Text to find in source string
     * @param    replaceToken    Text to replace instances of search token
     */
    private static String replaceToken(String input, String searchToken,
                                       String replaceToken) {
        int index = input.indexOf(searchToken);

        if (index < 0) {
            return input;
        } else {
            return input.substring(0, index) + replaceToken
                    + input.substring(index + searchToken.length());
        }
    }

    /**
     * Main execution entry point. Reads the configuration, executes the test,
     * and writes the output report.
     * 
     * @param    arg        Command line arguments
     *                     Config file is the last argument
     */
    public static void main(String[] arg) {
        try {
            String configFileName = arg[arg.length - 1];
            System.out.println("Reading configuration '" + configFileName + "'");

            Properties config = new Properties();
            FileInputStream fis = new FileInputStream(configFileName);
            config.load(fis);

            fis.close();

            IOSBenchmark m = new IOSBenchmark();
            m.runBenchmark(config);

            // Compute derived report values 
            String url = config.getProperty("URL");
            int width = Integer.parseInt(config.getProperty("WIDTH"));
            int height = Integer.parseInt(config.getProperty("HEIGHT"));
            String format = config.getProperty("FORMAT");
            int nThreads = Integer.parseInt(config.getProperty("THREADS", "4"));
            int nRequests = nThreads
                    * Integer.parseInt(config.getProperty("REQUEST_COUNT"));
            double kbytesDownloaded = m.bytesDownloaded / 1024.0;
            double seconds = 0.001 * m.elapsedMillis;

            // Print a report to the stream.
            System.out.println("Thread count is " + nThreads);
            System.out.println("Made " + nRequests + " requests in "
                    + m.elapsedMillis + " milliseconds");
            System.out.println("Request rate: " + (nRequests / seconds)
                    + " per second");
            System.out.println("Downloaded " + m.bytesDownloaded + " bytes");
            System.out.println("Download rate is " + (kbytesDownloaded / seconds)
                    + " Kbyte/sec");

            // Write the report to the output file if an output file was set in
            // the configuration file.  
            String outputFileName = config.getProperty("OUTPUT_FILE");

            if (outputFileName != null) {
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(
                            outputFileName));

                    writer.write("URL is '" + url + "'");
                    writer.newLine();
                    writer.write("Request image size is (" + width + ","
                            + height + ")");
                    writer.newLine();
                    writer.write("Format is '" + format + "'");
                    writer.newLine();
                    writer.write("Thread count is " + nThreads);
                    writer.newLine();
                    writer.write("Made " + nRequests + " requests in "
                            + m.elapsedMillis + " milliseconds");
                    writer.newLine();
                    writer.write("Request rate: " + (nRequests / seconds)
                            + " per second");
                    writer.newLine();
                    writer.write("Downloaded " + m.bytesDownloaded + " bytes");
                    writer.newLine();
                    writer.write("Download rate is " + (kbytesDownloaded / seconds)
                            + " Kbyte/sec");
                    writer.newLine();
                    writer.close();
                } catch (Exception e) {
                    System.out.println("Error while writing report file '"
                            + outputFileName + "'");
                    e.printStackTrace();
                }
            }

            System.exit(0);
        } catch (Exception ex) {
            System.out.println("Error while running benchmark");
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
