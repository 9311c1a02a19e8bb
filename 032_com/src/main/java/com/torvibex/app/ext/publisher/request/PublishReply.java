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
 * This class holds the URL for the newly published objects.
 */
public final class PublishReply implements I_DataObject {

    /**
     * A list with the published URL.
     */
    private static final DataPropertyDefinition outputUrlDefinition = new DataPropertyDefinition(
        "OutputURL",
        "o",
        "9",
        true
    );

    /**
     * Shared by every instance; the output URLs are the only property this reply exposes.
     */
    private static final DataPropertyDefinition[] outputUrlDefinitions = new DataPropertyDefinition[] {
        outputUrlDefinition
    };

    /**
     * A list with the published URL.
     */
    private String[] outputUrls;

    /**
     * Instantiates a new publication reply.
     * @param outputUrls A list with the published URL.
     */
    public PublishReply(
        String[] outputUrls
    ) {

        // The array is stored without copying, so later changes by the caller show in the reply;
        // null is not rejected.
        this.outputUrls = outputUrls;

    }

    /**
     * Instantiates a new publication reply.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public PublishReply(I_DataObjectInitializer o) throws Exception {

        o.setPropertyValues(this);

    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, outputUrlDefinitions, null, null);

    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Identity check against the static definition; any other instance throws
        // PropertyNotFoundException.
        if(definition == outputUrlDefinition) {

            o.setStrings(outputUrls);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == outputUrlDefinition) {

            // Replaces the whole array with the one from the getter rather than merging with
            // earlier values.
            outputUrls = o.getStrings();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }
}
