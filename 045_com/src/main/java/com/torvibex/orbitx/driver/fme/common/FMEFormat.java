package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEStringArray;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class symbolizes an entry from the FME 'getAllFormatNames' method.
 * This bundles all this information in one class.
 */
public final class FMEFormat {

    private String readerWriterName;
    private String formatLongName;
    private String dataSetType;
    private String inputOutput;
    private String fileExtensions;
    private String coordSystemAware;
    private String sourceSettings;
    private String destinationSettings;
    private String automatedTranslation;
    private String[] formatAttributePrefixes;

    /**
     * Creates this FMEFormat from a given IFMEStringArray.
     *
     * @param readerWriterName        The name of the reader or writer (ex: "CGO_FEATURE_READER")
     * @param formatInfo              The format information for this FMEFormat (with 8 elements)
     * @param formatAttributePrefixes The format-attribute prefixes (without dont'-care)
     * @throws Exception If an error occurred while accessing the format information
     */
    public FMEFormat(String readerWriterName, IFMEStringArray formatInfo, String[] formatAttributePrefixes) throws Exception {
        // formatInfo must hold at least eight elements, read by index 0 to 7 in this fixed order.
        this.readerWriterName = readerWriterName;
        formatLongName = formatInfo.getElement(0);
        dataSetType = formatInfo.getElement(1);
        inputOutput = formatInfo.getElement(2);
        fileExtensions = formatInfo.getElement(3);
        coordSystemAware = formatInfo.getElement(4);
        sourceSettings = formatInfo.getElement(5);
        destinationSettings = formatInfo.getElement(6);
        automatedTranslation = formatInfo.getElement(7);
        this.formatAttributePrefixes = formatAttributePrefixes;
    }

    /**
     * Returns the reader, or writer, name (ex: CGO_FEATURE_READER')
     *
     * @return String
     */
    public final String getReaderWriterName() {
        return readerWriterName;
    }

    /**
     * Returns the format-long-name.
     *
     * @return String
     */
    public final String getFormatLongName() {
        return formatLongName;
    }

    /**
     * Returns the data-set-type.
     *
     * @return String
     * @see #openReaderWithFile
     */
    public final String getDataSetType() {
        return dataSetType;
    }

    /**
     * Returns TRUE, if an FME-Reader has to be open with a file.
     *
     * @return boolean
     */
    public final boolean openReaderWithFile() {
        // FILEDIR opens a reader with a file but a writer with a directory; DIRFILE is the
        // reverse. A null data-set type throws here.
        if (dataSetType.equals("FILE") || dataSetType.equals("FILEDIR")) {
            return true;
        }
        return false;
    }

    /**
     * Returns TRUE, if an FME-Reader has to be open with a directory.
     *
     * @return boolean
     */
    public final boolean openReaderWithDirectory() {
        if (dataSetType.equals("DIR") ||
                dataSetType.equals("DIRONLY") ||
                dataSetType.equals("DIRFILE")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the name to open an FME-Reader.
     *
     * @param dsName The name of the dataset (scan this dataset)
     * @return String, the name to pass to an FME-Reader
     */
    public final String getReaderOpenName(String dsName) {
        // ready if no directory is required
        if (!openReaderWithDirectory()) {
            return dsName;
        }
        // get the directory
        File file = new File(dsName);
        // The dataset name is a path inside the directory, so its parent is used. A bare name such
        // as "roads.shp" has no parent, and the result is null.
        return file.getParent();
    }

    /**
     * Returns TRUE, if an FME-Writer has to be open with a file.
     *
     * @return boolean
     */
    public final boolean openWriterWithFile() {
        // FILE and DIRFILE open a writer with a file; DIR, DIRONLY and FILEDIR open it with a
        // directory.
        if (dataSetType.equals("FILE") ||
                dataSetType.equals("DIRFILE")) {
            return true;
        }
        return false;
    }

    /**
     * Returns TRUE, if an FME-Writer has to be open with a directory.
     *
     * @return boolean
     */
    public final boolean openWriterWithDirectory() {
        if (dataSetType.equals("DIR") ||
                dataSetType.equals("DIRONLY") ||
                dataSetType.equals("FILEDIR")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the name to open an FME-Writer.
     *
     * @param dsName The name of the dataset (write to this dataset)
     * @return String, the name to pass to an FME-Writer
     */
    public final String getWriterOpenName(String dsName) {
        // ready if no directory is required
        if (!openWriterWithDirectory()) {
            return dsName;
        }
        // get the directory
        File file = new File(dsName);
        // The same parent rule as getReaderOpenName, so this also returns null when the name has
        // no parent part.
        return file.getParent();
    }

    /**
     * Returns the input/output-flag.
     *
     * @return String
     * @see #openWriterWithFile
     */
    public final String getInputOutput() {
        return inputOutput;
    }

    /**
     * Returns the file-extension-list, example: '|*.mif;*.mid|Mapinfo  Interchange Format (MIF/MID)|* ..._POLYGON|export - * ..._POLYGON'
     *
     * @return String
     */
    public final String getFileExtensions() {
        return fileExtensions;
    }

    /**
     * Returns a String array containing the primary extensions (without '*.') or null if no extensions are available.
     *
     * @return String
     */
    public final String[] getPrimaryFileExtensions() {
        // get the start
        int b, e;
        // Only the first "|*." section is read. Example: "|*.mif;*.mid|MapInfo..." gives ext
        // "*.mif;*.mid" and the result {"mif", "mid"}.
        if ((b = fileExtensions.indexOf("|*.")) < 0) {
            return null;
        }
        // get the end
        if ((e = fileExtensions.indexOf("|", b + 3)) < 0) {
            return null;
        }
        String ext = fileExtensions.substring(b + 1, e);
        // extract
        StringTokenizer st = new StringTokenizer(ext, ";");
        ArrayList<String> extensions = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String ex = st.nextToken();
            // Tokens not starting with "*." are skipped, as are "*." and "*.*".
            if (ex.startsWith("*.")) {
                ex = ex.substring(2);
                if (ex.length() == 0 || ex.equals("*")) {
                    continue;
                }
                extensions.add(ex);
            }
        }
        // ready
        if (extensions.size() == 0) {
            // An empty result is returned as null, never as an empty array.
            return null;
        }
        return extensions.toArray(new String[0]);
    }

    /**
     * Returns the coord-system-aware-flag.
     *
     * @return String
     */
    public final String getCoordSystemAware() {
        return coordSystemAware;
    }

    /**
     * Returns the source-settings-flag.
     *
     * @return String
     */
    public final String getSourceSettings() {
        return sourceSettings;
    }

    /**
     * Returns the destination-settings-flag.
     *
     * @return String
     */
    public final String getDestinationSettings() {
        return destinationSettings;
    }

    /**
     * Returns the automated-translation-flag.
     *
     * @return String
     */
    public final String getAutomatedTranslation() {
        return automatedTranslation;
    }

    /**
     * Returns the format-attribute prefixes.
     * These prefixes do not have the '*.att_' (dont't-care) added.
     *
     * @return String[]
     */
    public final String[] getFormatAttributePrefixes() {
        // Returns the array given to the constructor itself, so changes by a caller are visible
        // here.
        return formatAttributePrefixes;
    }

    /**
     * Returns this 'FMEFormat' as a string.
     *
     * @return String
     */
    @Override
    public final String toString() {
        // formatAttributePrefixes is not included in this text.
        StringBuffer buf = new StringBuffer("[FMEFormat:");
        buf.append("readerWriterName='");
        buf.append(readerWriterName);
        buf.append("',formatLongName='");
        buf.append(formatLongName);
        buf.append("',dataSetType='");
        buf.append(dataSetType);
        buf.append("',inputOutput='");
        buf.append(inputOutput);
        buf.append("',fileExtensions='");
        buf.append(fileExtensions);
        buf.append("',coordSystemAware='");
        buf.append(coordSystemAware);
        buf.append("',sourceSettings='");
        buf.append(sourceSettings);
        buf.append("',destinationSettings='");
        buf.append(destinationSettings);
        buf.append("',automatedTranslation='");
        buf.append(automatedTranslation);
        buf.append("']");
        return buf.toString();
    }
}
