/*
 * Lists the backdrops in the system backdrop directory, whose path is resolved through the
 * settings' meta mappings. Each listed path is reduced to a name with FileSystem.getName.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

public class BackdropManager
{
    public static String[] getBackdrops()
    {
        try
        {
            String[] files = FileSystem.listFiles( Settings.replaceMetaMappings("<SYSTEMPATH>/system/backdrop"));
            // A missing directory and any exception both return null, while an empty directory
            // gives an empty array, so callers must handle both.
            if (files == null)
            {
                Message.print("ManagedBackdropManager", "The system backdrop directory was not found");
                return null;
            }
            else Message.print("ManagedBackdropManager", "Found " + files.length + " files in the system backdrop directory");
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++)
            {
                String file = files[i];
                names[i] = FileSystem.getName(file, false);
            }
            return names;
        }
        catch(Exception e)
        {
            Message.printError("MODULE", e, "Error while reading backdrops.");
            return null;
        }
    }
}
