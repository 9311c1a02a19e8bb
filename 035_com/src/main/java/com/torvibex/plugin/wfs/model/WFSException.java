/*
 * A checked exception that carries the code and locator a WFS service reports together with its
 * message text. The string constants name the code values that callers can compare with getCode().
 * The constructor stores all three values as given.
 */
package com.torvibex.plugin.wfs.model;

/**
 * WFS exception returned by 1 or more operations
 * 
 */
public class WFSException extends Exception {
	/**
	 * Each constant's value is exactly its own name, so a code read from a response can be
	 * compared with equals.
	 */
	public final static String OperationNotSupported="OperationNotSupported";
	public final static String MissingParameterValue="MissingParameterValue";
	public final static String InvalidParameterValue="InvalidParameterValue";
	public final static String VersionNegotiationFailed="VersionNegotiationFailed";
	public final static String InvalidUpdateSequence="InvalidUpdateSequence";
	public final static String OptionNotSupported="OptionNotSupported";
	public final static String NoApplicableCode="NoApplicableCode";
	public final static String CannotLockAllFeatures="CannotLockAllFeatures";
	public final static String DuplicateStoredQueryIdValue="DuplicateStoredQueryIdValue";
	public final static String DuplicateStoredQueryParameterName="DuplicateStoredQueryParameterName";
	public final static String FeaturesNotLocked="FeaturesNotLocked";
	public final static String InvalidLockId="InvalidLockId";
	public final static String InvalidValue="InvalidValue";
	public final static String LockHasExpired="LockHasExpired";
	public final static String OperationParsingFailed="OperationParsingFailed";
	public final static String OperationProcessingFailed="OperationProcessingFailed";
	public final static String NotFound="NotFound";
    
    /**
     * The constructor does not check the code, so any string is accepted, not only one of the
     * constants above.
     */
    private String code;
	private String locator;
    
    public WFSException(String code, String locator, String message){
        // The message goes to Exception, so getMessage() returns it unchanged.
        super(message);
        this.code=code;
        this.locator=locator;
    }
    
    public String getCode(){
    	return code;
    }
    
    public String getLocator(){
    	return locator;
    }
}
