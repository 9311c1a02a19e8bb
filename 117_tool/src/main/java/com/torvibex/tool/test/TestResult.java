/*
 * Represents one named test outcome (unit, test, result text, optional details and a creation
 * timestamp) and moves it between three forms. The first is the generic property interface, driven
 * by an I_DataObjectInitializer or a property setter. The second is an XML element that
 * addToDocument writes under a TestResults root built by createTestDocument. The third is objects
 * again, rebuilt by parseTestDocument. Static helpers filter test names with simple wildcard
 * masks, record JVM memory figures as results, and look up a result by its full name.
 */
package com.torvibex.tool.test;

import com.torvibex.tool.Times;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single test result.
 *
 */
public final class TestResult implements I_DataObject
{
    /**
     * These are the standard result strings. A result may also hold other text, such as the
     * numbers runMemoryTests produces.
     */
    public static final String RESULT_SUCCESS = "Success";
    public static final String RESULT_FAILED = "Failed";

    // Property definitions
    private static final DataPropertyDefinition unitNameDefinition = new DataPropertyDefinition( "UnitName", "u", "9", false );
    private static final DataPropertyDefinition testNameDefinition = new DataPropertyDefinition( "TestName", "n", "9", false );
    private static final DataPropertyDefinition testResultDefinition = new DataPropertyDefinition( "TestResult", "r", "9", false );
    private static final DataPropertyDefinition detailsDefinition = new DataPropertyDefinition( "Details", "d", "9", false );
    private static final DataPropertyDefinition timestampDefinition = new DataPropertyDefinition( "Timestamp", "t", "9", false );
    
    // Full definition array of all properties
    private static final DataPropertyDefinition[] definitions =
    {
        unitNameDefinition,
        testNameDefinition,
        testResultDefinition,
        detailsDefinition,
        timestampDefinition
    };
    
    private String unitName;
    private String testName;
    private String result;
    private String details;
    /**
     * The timestamp is kept as text formatted with Times.DATETIME_FORMAT rather than as a Date, so
     * it passes through XML and property values as a plain string.
     */
    private String timestamp;

    public TestResult( String unitName, String testName, String result )
    {
        this( unitName, testName, result, null );
    }
    
    public TestResult( String unitName, String testName, String result, String details )
    {
        this.unitName = unitName;
        this.testName = testName;
        this.result = result;
        this.details = details;
        
        // Stamped with the current time at construction; parseTestDocument overwrites it with the
        // stored value afterwards.
        timestamp = Times.DATETIME_FORMAT.format( new Date() );
    }
    
    /**
     * Fields start as null and are filled only by whatever the initializer sets; no timestamp is
     * generated here.
     */
    public TestResult( I_DataObjectInitializer initializer ) throws Exception
    {
        initializer.setPropertyValues( this );
    }
    
    /**
     * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyDefinitions()
     */
    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList( 0, definitions, null, null );
    }

    /**
     * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueSetter)
     */
    public final void getPropertyValue( DataPropertyDefinition definition, I_PropertyValueSetter setter ) throws PropertyNotFoundException
    {
        // Definitions are compared by reference, so only the static instances of this class select
        // a field. Any other definition, even one with an equal name, raises
        // PropertyNotFoundException.
        if ( definition == unitNameDefinition )
            setter.setString( unitName );            
        else if ( definition == testNameDefinition )
            setter.setString( testName );
        else if ( definition == testResultDefinition )
            setter.setString( result );
        else if ( definition == detailsDefinition )
            setter.setString( details );
        else if ( definition == timestampDefinition )
            setter.setString( timestamp );
        else
            throw new PropertyNotFoundException( definition );
    }

    /**
     * @see com.torvibex.tool.dataobject.I_DataObject#setPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueGetter)
     */
    public final void setPropertyValue( DataPropertyDefinition definition, I_PropertyValueGetter getter ) throws PropertyNotFoundException, InvalidPropertyValueException
    {
        // Mirrors getPropertyValue: every property, the timestamp included, is read back as a
        // string.
        if ( definition == unitNameDefinition )
            unitName = getter.getString();
        else if ( definition == testNameDefinition )
            testName = getter.getString();
        else if ( definition == testResultDefinition )
            result = getter.getString();
        else if ( definition == detailsDefinition )
            details = getter.getString();
        else if ( definition == timestampDefinition )
            timestamp = getter.getString();
        else
            throw new PropertyNotFoundException( definition );
    }
    
    public final String getUnitName()
    {
        return unitName;
    }
    
    public final String getTestName()
    {
        return testName;
    }
    
    /**
     * Gets the full test name <unitname>.<testname>.
     */
    public final String getFullName()
    {
        // Joins with a dot, so unit "Core" and test "Load" give "Core.Load". findTest compares
        // against this form.
        return unitName + "." + testName;
    }
    
    /**
     * Gets the test result, for instance Success, Failed or a measure value.
     */
    public final String getTestResult()
    {
        return result;
    }

    public final String getDetails()
    {
        return details;
    }
    
    public final String getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns true when the name passes the mask. A null, empty or "*" mask matches everything. A
     * trailing ".*" or "*" makes a prefix test, a leading "*" makes a suffix test, and otherwise
     * the match must be exact. For example, "Sys.*", "Sys*" and "*Max" all match "Sys.MemoryMax",
     * while "Sys" does not.
     */
    public static boolean isMasked( String name, String mask )
    {
        if ( mask == null )
            return true;
        
        if ( mask.length() == 0 )
            return true;
        
        if ( mask.equals( "*" ) )
            return true;
        
        // Checked before the bare trailing "*" case, so "Sys.*" drops the dot and also matches a
        // name that is exactly "Sys".
        if ( mask.endsWith( ".*" ) )
            return name.startsWith( mask.substring( 0, mask.length() - 2 ) );

        if ( mask.endsWith( "*" ) )
            return name.startsWith( mask.substring( 0, mask.length() - 1 ) );
        
        if ( mask.startsWith( "*" ) )
            return name.endsWith( mask.substring( 1, mask.length() ) );

        return name.equals( mask );
    }
    
    public final void addToDocument( Element parentElement )
    {
        Element trnode = XMLDocuments.appendElement( parentElement, "TestResult", null );

        XMLDocuments.appendElement( trnode, "UnitName", unitName );
        XMLDocuments.appendElement( trnode, "TestName", testName );
        XMLDocuments.appendElement( trnode, "TestResult", result );

        // Details are left out when null. Text that starts with '<' and ends with '>' goes to
        // appendXMLElement as markup, and any other text goes to appendElement as a plain value.
        if ( details != null )
        {
            if ( details.startsWith( "<" ) && details.endsWith( ">" ) )
                XMLDocuments.appendXMLElement( trnode, "Details", details, false ); 
            else
                XMLDocuments.appendElement( trnode, "Details", details );
        }
        
        XMLDocuments.appendElement( trnode, "Timestamp", timestamp );
    }
    
    public static Document createTestDocument( List<TestResult> results ) throws Exception
    {
        Document doc = XMLDocuments.newDocument();
        Element rootNode = XMLDocuments.appendElement( doc, "TestResults", null ); 

        for ( TestResult tr : results )
            tr.addToDocument( rootNode );
        
        return doc;
    }

    /**
     * Rebuilds one TestResult for each TestResult element under the document root, passing null as
     * the default for every child value.
     */
    public static ArrayList<TestResult> parseTestDocument( Document doc ) throws Exception
    {
        ArrayList<TestResult> tlist = new ArrayList<TestResult>();

        Element rootNode = doc.getDocumentElement();
        
        for ( Element trnode : XMLDocuments.getChildren2( rootNode, "TestResult" ) )
        {
            String unitname = XMLDocuments.getChildValue( trnode, "UnitName", null );
            String testname = XMLDocuments.getChildValue( trnode, "TestName", null );
            String result = XMLDocuments.getChildValue( trnode, "TestResult", null );
            String details = XMLDocuments.getChildValue( trnode, "Details", null );
            String timestamp = XMLDocuments.getChildValue( trnode, "Timestamp", null );
            
            TestResult tr = new TestResult( unitname, testname, result, details );
            // Restores the stored timestamp, replacing the one the constructor just generated from
            // the current time.
            tr.timestamp = timestamp;

            tlist.add( tr );
        }
        
        return tlist;
    }
    
    public static void runMemoryTests( String testPrefix, String testMask, List<TestResult> destinationList )
    {
        Runtime saver = Runtime.getRuntime();

        // Shifting by 20 converts bytes to whole mebibytes and drops the remainder. Used memory is
        // total minus free, with each value rounded down before the subtraction.
        int maxMB = (int)( saver.maxMemory() >> 20 );
        int usedMB = (int)( saver.totalMemory() >> 20 ) - (int)( saver.freeMemory() >> 20 );

        // Each figure is added only if the prefix plus the suffix checked here passes the mask.
        // The result is recorded under the shorter test name given in the constructor call.
        if ( isMasked( testPrefix + ".MemoryMax", testMask ) )
            destinationList.add( new TestResult( testPrefix, "MemMax", "" + maxMB ) );
        
        if ( isMasked( testPrefix + ".MemoryUsed", testMask ) )
            destinationList.add( new TestResult( testPrefix, "MemUsed", "" + usedMB ) );

        if ( isMasked( testPrefix + ".MemoryFree", testMask ) )
            destinationList.add( new TestResult( testPrefix, "MemFree", "" + ( maxMB - usedMB ) ) );

        // Load is the used share of the maximum as a percentage, written as a double string; for
        // example, 512 used of 2048 gives "25.0".
        if ( isMasked( testPrefix + ".MemoryLoad", testMask ) )
            destinationList.add( new TestResult( testPrefix, "MemLoad", "" + ( ( 100.0 * usedMB ) / maxMB ) ) );
    }
    
    public static void runProcessorTests( String testPrefix, String testMask, List<TestResult> destinationList )
    {
    }
    
    public static TestResult findTest( TestResult[] testresults, String fullTestName )
    {
        // A null array yields null, as does no match. Names are compared against unit.test without
        // regard to case.
        if ( testresults == null )
            return null;
        
        for ( TestResult tr : testresults )
        {
            if ( tr.getFullName().equalsIgnoreCase( fullTestName ) )
                return tr;
        }
        
        return null;
    } 

    public static String findTestResult( TestResult[] testresults, String fullTestName, String defaultValue )
    {
        TestResult result = findTest( testresults, fullTestName );
        
        // Falls back to defaultValue when no test matches, so callers need no null check of their
        // own.
        if ( result == null )
            return defaultValue;

        return result.getTestResult();
    }      
}
