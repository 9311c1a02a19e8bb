package com.torvibex.script.source;

import com.torvibex.script.model.GenericClassName;

/**
 * This abstract class is used to specify the definition needed by scripts loaders (eg : standard explorer
 * loader, jar loader, zip loader ... )
 * 
 */
public abstract class SourceLoader {

    /**
     * Protected, so instances only ever come from concrete subclasses.
     */
    protected SourceLoader() {
    }

    /**
     * Returns true if the current user, identified by the USERDOMAIN and
     * USERNAME environment variables, is one of the listed developers.
     * 
     * @return TRUE, if user is authorized, FALSE otherwise
     */
    static boolean isAuthorizedUser() {

        // Both values are read from the process environment on every call, and nothing is cached
        // between calls.
        String domain, user;

        // An unset variable becomes an empty string so the equals calls below cannot throw a
        // NullPointerException; with either one empty, no listed pair can match and the result is
        // false.
        if ((domain = System.getenv("USERDOMAIN")) == null) {
            domain = "";
        }
        if ((user = System.getenv("USERNAME")) == null) {
            user = "";
        }

        // Both the domain and the user name must match exactly, including case, and only as one of
        // the listed pairs; a listed user under any other domain falls through to false.
        if (domain.equals("EXAMPLEDOMAIN") && user.equals("Alex.Sample")) {
            return true;
        } else if (domain.equals("EXAMPLEDOMAIN") && user.equals("Robin.Sample")) {
            return true;
        } else if (domain.equals("EXAMPLEDOMAIN") && user.equals("Casey.Sample")) {
            return true;
        } else if (domain.equals("EXAMPLEDOMAIN") && user.equals("Jordan.Sample")) {
            return true;
        } else if (domain.equals("EXAMPLEDOMAIN") && user.equals("Morgan.Sample")) {
            return true;
        } else {
            return false;
        }
    }

    // ************************************************************************
    // ABSTRACT METHODS.
    // ************************************************************************

    // ************************************************************************
    // METHODS FOR SYSTEM SOURCES DETECTION
    // ************************************************************************

    /**
     * This method lists all the system sources filenames.
     * 
     * @return String[]
     */
    public abstract String[] listSystemSources();

    // ************************************************************************
    // METHODS TO DETECT THE EXISTENCE OF A SOURCE
    // ************************************************************************

    /**
     * This method detects if a source with the given name exist in this script
     * container. It returns the source type, an empty string ("") if the source
     * don't exist.
     * 
     * @param filename
     *            Source filename
     * @param className
     *            Class full name
     * @return String
     */
    public abstract String hasSource(String filename,
            GenericClassName className);

    // ************************************************************************
    // METHODS TO READ A SOURCE
    // ************************************************************************

    /**
     * This method returns the source with the given filename.
     * 
     * @param filename
     *            Source file name
     * @return SourceFile
     * @throws Exception
     *             If the source doesn't exist
     */
    public abstract SourceFile readSource(String filename) throws Exception;
}
