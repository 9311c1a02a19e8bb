package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.FMEObjects;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;

import com.torvibex.tool.message.Message;

/**
 * Some class to check the FME object availability.
 */
public final class FMELibrary {

    /**
     * Null means not checked yet. Once set, the result is returned for the life of the class
     * without checking again.
     */
    private static Boolean available = null;

    /**
     * Returns TRUE if fme object class(es) are present.
     *
     * @return boolean
     */
    private static boolean isFMEClassPresent() {
        try {
            Class clazz;
            // Loading initializes the class. A native-library problem therefore shows up as an
            // UnsatisfiedLinkError, which is caught below.
            if ((clazz = Class.forName("COM.safe.fmeobjects.FMEObjects")).getName() == null) {
                return false;
            } else {
                return true;
            }
        } catch (java.lang.UnsatisfiedLinkError err) {
            Message.printError("FMELibrary", "FME is not installed on this machine, or 'fmeobj_java.dll' is not in 'PATH'");
            return false;
        } catch (ClassNotFoundException err) {
            Message.printError("FMELibrary", "The java FME-Objects classes are not found");
            return false;
        } catch (Throwable err) {
            Message.printError("FMELibrary", err, "Error while checking FME objects");
            return false;
        }
    }

    /**
     * Returns TRUE if the FME objects are available.
     *
     * @return boolean
     */
    private static boolean canInitSession() {
        IFMESession session = null;
        IFMEStringArray args = null;
        try {
            // A throwaway session with no arguments, created only to prove that init succeeds,
            // including the license check.
            session = FMEObjects.createSession();
            args = session.createStringArray();
            session.init(args);
            Message.print("FMELibrary", "FME Objects is available");
            return true;
        } catch (Throwable err) {
            String msg = err.getMessage();
            // indexOf greater than 0 requires the words after the first character. A message that
            // starts with "license" falls through to the generic error.
            if (msg != null && msg.indexOf("license") > 0
                    && msg.indexOf("failure") > 0) {
                Message.printError("FMELibrary", "FME license problem: " + err.getMessage());
            } else if (msg != null && msg.indexOf("license has expired") > 0) {
                Message.printError("FMELibrary", "FME license problem: " + err.getMessage());
            } else {
                Message.printError("FMELibrary", err, "Error while accessing FME objects");
            }
            return false;
        } finally {
            try {
                if (args != null) {
                    args.dispose();
                }
                if (session != null) {
                    session.dispose();
                }
            } catch (Throwable err) {
                Message.printError("FMELibrary", err, "Error while releasing FME session");
            }
        }
    }


    /**
     * Returns TRUE, if the FME environment and the library is available on this machine.
     * This method catches some exceptions (no stack trace), this helps to print error messages
     * on the console.
     *
     * @return boolean
     */
    public static boolean isFMEAvailable() {
        if (available != null) {
            return available.booleanValue();
        }
        // check class and dll
        if (!isFMEClassPresent()) {
            available = new Boolean(false);
            return available.booleanValue();
        }
        // check init session
        if (!canInitSession()) {
            available = new Boolean(false);
            return available.booleanValue();
        }
        // yes
        available = new Boolean(true);
        return available.booleanValue();
    }
}
