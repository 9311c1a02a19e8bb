package com.torvibex.orbitx.server.config;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * The declaration of a dataset read by the server from a local resource (a file, a folder or a
 * database) through its resource driver.
 */
public final class LocalDataSetDeclaration extends DataSetDeclaration {

    private final String userName;
    private final String resourceName;
    private final String driverName;
    private final String descriptorPath;
    private final String legendPath;
    private final boolean editable;

    /**
     * Declares a local dataset.
     *
     * @param name           the dataset name
     * @param userName       the name shown to users, or null for the dataset name
     * @param resourceName   the resource to read
     * @param driverName     the class of the resource driver, or null to choose it by the resource
     * @param descriptorPath the resource descriptor, or null to find it beside the resource
     * @param legendPath     the legend file, or null to find it beside the resource
     * @param editable       true to open the dataset with its content editable
     * @param permissionList who may use the dataset
     */
    public LocalDataSetDeclaration(String name, String userName, String resourceName, String driverName,
                                   String descriptorPath, String legendPath, boolean editable,
                                   DataSetPermissionList permissionList) {
        super(name, permissionList);
        if ((resourceName == null) || (resourceName.length() == 0)) {
            throw new IllegalArgumentException("LocalDataSetDeclaration : Dataset '" + name + "' has no resource");
        }
        this.userName = userName;
        this.resourceName = resourceName;
        this.driverName = driverName;
        this.descriptorPath = descriptorPath;
        this.legendPath = legendPath;
        this.editable = editable;
    }

    /**
     * Reads a "DataSet" key: its value is the name, its children "Resource" (required),
     * "UserName", "Driver", "Descriptor", "Legend", "Editable" and "Permission" keys. Meta
     * mappings such as &lt;SYSTEMPATH&gt; in the paths are replaced.
     *
     * @param key the key
     * @return the declaration
     */
    public static LocalDataSetDeclaration read(DataKey key) {
        return new LocalDataSetDeclaration(key.getValue(), key.getChildValue("UserName", null),
                path(key.getChildValue("Resource", null)), key.getChildValue("Driver", null),
                path(key.getChildValue("Descriptor", null)), path(key.getChildValue("Legend", null)),
                key.getChildBooleanValue("Editable", false), DataSetPermissionList.read(key));
    }

    private static String path(String text) {
        return (text == null) ? null : Settings.replaceMetaMappings(text);
    }

    /**
     * The location is the folder of the resource.
     */
    @Override
    public DataSetLocation getLocation() {
        String folder = new File(resourceName).getAbsoluteFile().getParent();
        return new DataSetLocation("LOCAL", (folder == null) ? resourceName : folder, userName);
    }

    @Override
    public DataSet openDataSet() throws Exception {
        DataSetPermissions permissions = editable ? DataSetPermissions.CONTENT_EDITING : DataSetPermissions.NO_EDITING;
        return new ResourceDataSet(new DataSetDescription(getName()), (userName == null) ? getName() : userName,
                permissions, resourceName, driverName, descriptorPath, legendPath);
    }
}
