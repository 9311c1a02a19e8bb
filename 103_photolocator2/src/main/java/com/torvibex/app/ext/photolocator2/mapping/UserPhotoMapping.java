package com.torvibex.app.ext.photolocator2.mapping;

import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The photo mapping of the field photo locator: the attributes of the default mapping, plus who
 * took the photo (the login of the program and the user of the computer) and when it was taken.
 */
public class UserPhotoMapping extends DefaultPhotoMapping {

    /** The login of the user of the program. */
    public static final String ATTRIBUTE_USER = "User";
    /** The user of the computer. */
    public static final String ATTRIBUTE_SYSTEM_USER = "SystemUser";
    /** The date and time the photo was taken. */
    public static final String ATTRIBUTE_TAKEN = "Taken";

    private static final String DATE_PATTERN = "yyyy.MM.dd HH:mm:ss";

    private final String userLoginName;
    private final String systemUserName;

    /**
     * @param thumbnailProvider The thumbnails of the photos.
     * @param userLoginName     The login of the user of the program (may be null).
     * @param systemUserName    The user of the computer (may be null).
     */
    public UserPhotoMapping(I_ThumbnailProvider thumbnailProvider, String userLoginName, String systemUserName) {
        super(thumbnailProvider);
        this.userLoginName = userLoginName;
        this.systemUserName = systemUserName;
    }

    /* The attributes added to the default ones. */
    private static List<AttributeDefinition> userAttributes() {
        List<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
        list.add(new AttributeDefinition(ATTRIBUTE_USER, null, 8, null));
        list.add(new AttributeDefinition(ATTRIBUTE_SYSTEM_USER, null, 8, null));
        list.add(new AttributeDefinition(ATTRIBUTE_TAKEN, null, 8, null));
        return list;
    }

    @Override
    public AttributeDefinition[] getAttributes() {
        List<AttributeDefinition> list = new ArrayList<AttributeDefinition>(Arrays.asList(super.getAttributes()));
        list.addAll(userAttributes());
        return list.toArray(new AttributeDefinition[0]);
    }

    @Override
    public AttributeDefinition findAttribute(String name) {
        AttributeDefinition found = super.findAttribute(name);
        if (found != null) {
            return found;
        }
        for (AttributeDefinition attribute : userAttributes()) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public boolean isValid(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition) {
        if (!super.isValid(dataSet, modelDefinition, attributeSetDefinition)) {
            return false;
        }
        for (AttributeDefinition attribute : userAttributes()) {
            if (attributeSetDefinition.find(attribute.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object[] getValues(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition, Photo photo) {
        Object[] values = super.getValues(dataSet, modelDefinition, attributeSetDefinition, photo);
        values[attributeSetDefinition.indexOf(ATTRIBUTE_USER)] = this.userLoginName;
        values[attributeSetDefinition.indexOf(ATTRIBUTE_SYSTEM_USER)] = this.systemUserName;
        Date taken = photo.getCreated();
        values[attributeSetDefinition.indexOf(ATTRIBUTE_TAKEN)] = (taken == null) ? null : new SimpleDateFormat(DATE_PATTERN).format(taken);
        return values;
    }
}
