/*
 * Adds an attribute-filter wizard to the application's sidebar. The framework first calls
 * createExtension, which keeps the application, name and type. It then calls openExtension, which
 * adds one sidebar action, and later closeExtension, which takes away what this object added. A
 * click on that action comes back to actionPerformed, which builds the wizard on first use and
 * shows the same instance on later clicks.
 */
package com.torvibex.app.ext.attributefilter;

import com.torvibex.app.ext.attributefilter.wizard.FilterAttributesWizard;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

/**
 * The extension manager for the ui ext.gen.postprocessquery module
 */
public final class ExtensionManager extends AbstractExtension
	implements AppExtension, ToolAction.Listener
{
	public final static String MODULE = "ExtensionManager";
	
	
	private String extensionName;
	private String extensionType;
	
	private Application application;
	
	
    @Override
    public final void createExtension (
    	Application application, I_Service authenticatedService, String name, String description, 
    	String extensionType, int extensionVersion, DataKey extensionKey, Properties properties)
    	throws Exception
    {
        // Only the application, name and type are kept; the service, description, version, key and
        // properties are not stored.
        this.extensionName = name;
        this.application = application;
        this.extensionType = extensionType;
    }
    
    
	@Override
	public final void openExtension()
		throws Exception
	{
        // Depends on createExtension having run first, because application is null until then.
        application.getWorkspace().getSidebarArea().addAction(this, action);
    }
	
	
    @Override
	public final void closeExtension()
		throws Exception
	{
        // Passes this object, the same owner given to addAction, so the sidebar can drop what
        // openExtension added.
        application.getWorkspace().getSidebarArea().removeAll(this);
    }
    
    
	@Override
	public final String getExtensionName()
	{
		return extensionName;
	}

	
	@Override
	public final String getExtensionType()
	{
		return extensionType;
	}

	
	@Override
	public final void loadFromWorkspace(String directoryPath, DataKey extensionKey)
	{
	}

	
	@Override
	public final void saveToWorkspace(String directoryPath, DataKey extensionKey)
	{
	}
    
	
	@Override
	public final Object getComponent(String id)
	{
		return null;
	}
	
	
    @Override
	public final void activateWizard(String name)
	{
    }
	
	
    @Override
	public final void actionPerformed(ToolAction action)
    {
        // Compares by identity, so only the action built in the field below opens the wizard.
        if (action == this.action) {
        	if (wizard == null) {
        		wizard = new FilterAttributesWizard(application);
        	}
        	wizard.show();
        }
    }
	

    /**
     * Built in a field initializer, so it exists before createExtension runs; this extension is
     * passed as the listener that receives its clicks.
     */
    private ToolAction action = ToolActionFactory.create
        (
            "", "attributefilter.action.filterattributes", "Open Query Post Processing", "Reduce Query Result by matching attribute records and save as new dataset", this
        );
    
    private FilterAttributesWizard wizard;
}
