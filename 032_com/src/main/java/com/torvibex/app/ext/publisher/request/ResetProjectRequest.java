package com.torvibex.app.ext.publisher.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class requests the reset of all projects or of the projects matching a name pattern.
 */
public class ResetProjectRequest implements I_DataObject {

    /**
     * The login identifier.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition(
        "LoginIdentifier",
        "i",
        "9",
        false
    );

    /**
     * The reset all flag.
     */
    private static final DataPropertyDefinition resetAllDefinition = new DataPropertyDefinition(
        "ResetAll",
        "a",
        "1",
        false
    );

    /**
     * The project name pattern.
     */
    private static final DataPropertyDefinition projectNamePatternDefinition = new DataPropertyDefinition(
        "ProjectNamePattern",
        "p",
        "9",
        false
    );

    /**
     * Shared by every instance and lists all three properties; each entry needs a branch in
     * getPropertyValue and setPropertyValue, or a lookup for it throws PropertyNotFoundException.
     */
    private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition,
        resetAllDefinition,
        projectNamePatternDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * The reset all flag.
     */
    private boolean resetAll;

    /**
     * The project name pattern.
     */
    private String projectNamePattern;

    /**
     * Instantiates a new project reset request.
     * @param loginIdentifier The login identifier.
     * @param resetAll The reset all flag.
     * @param projectNamePattern The project name pattern.
     */
    public ResetProjectRequest(String loginIdentifier, boolean resetAll, String projectNamePattern) {

        // All three values are stored as given; the pattern is kept even when resetAll is true,
        // and neither string is checked for null.
        this.loginIdentifier = loginIdentifier;
        this.resetAll = resetAll;
        this.projectNamePattern = projectNamePattern;

    }

    /**
     * Instantiates a new project reset request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public ResetProjectRequest(I_DataObjectInitializer o) throws Exception {

        // Any property the initializer leaves unset keeps its default: null for the strings, false
        // for resetAll.
        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, definitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // The branch order differs from the definitions array, which does no harm because each
        // test is an identity check on a distinct instance.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else if(definition == projectNamePatternDefinition) {

            o.setString(projectNamePattern);

        } else if(definition == resetAllDefinition) {

            // The flag goes through setBoolean, unlike the two string properties.
            o.setBoolean(resetAll);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            loginIdentifier = o.getString();

        } else if(definition == projectNamePatternDefinition) {

            projectNamePattern = o.getString();

        } else if(definition == resetAllDefinition) {

            // The value from getBoolean replaces the flag outright.
            resetAll = o.getBoolean();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    /**
     * Gets the login identifier.
     * @return The login identifier.
     */
    public String getLoginIdentifier() {

        return(loginIdentifier);

    }

    /**
     * Gets the project name pattern.
     * @return The project name pattern.
     */
    public String getProjectNamePattern() {

        return(projectNamePattern);

    }

    /**
     * Gets the reset all flag.
     * @return The reset all flag value.
     */
    public boolean getResetAll() {

        // False when the request was built through the initializer and the flag was never set.
        return(resetAll);

    }
}
