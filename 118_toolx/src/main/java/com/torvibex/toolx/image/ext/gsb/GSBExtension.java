/*
 * Plugs the GSB reader into the image API: register adds the reader's class name as a factory, and
 * unregister removes the same name.
 */
package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

public final class GSBExtension implements Extension {

    @Override
    public String getDescription() {
        return "GSB extension to the tool image API";
    }

    @Override
    public void register() throws Exception {
        ImageReadManager.addFactory(GSBReader.class.getName());
    }

    @Override
    public void unregister() throws Exception {
        ImageReadManager.removeFactory(GSBReader.class.getName());
    }
}
