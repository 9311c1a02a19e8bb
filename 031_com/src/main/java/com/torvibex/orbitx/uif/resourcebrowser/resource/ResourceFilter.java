package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Accepts the resources whose file name matches the name pattern ("*.shp", several patterns
 * separated by ";" or ",") of one of the formats the drivers can read. Resources that are no
 * file names (server addresses) are always accepted.
 */
public final class ResourceFilter {

    private final Pattern[] patterns;

    /**
     * @param formats the readable formats
     */
    public ResourceFilter(ResourceFormat[] formats) {
        ArrayList<Pattern> list = new ArrayList<Pattern>();
        for (int i = 0; formats != null && i < formats.length; i++) {
            String names = formats[i].getResourceNamePattern();
            if (names == null) {
                continue;
            }
            String[] globs = names.split("[;,]");
            for (int j = 0; j < globs.length; j++) {
                if (globs[j].trim().length() > 0) {
                    list.add(Pattern.compile(toRegex(globs[j].trim().toLowerCase(Locale.ROOT))));
                }
            }
        }
        patterns = list.toArray(new Pattern[0]);
    }

    /* A name pattern ("*" any text, "?" one character) as a regular expression. */
    private static String toRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }

    /**
     * @param resource a resource
     * @return true if a readable format matches its file name
     */
    public boolean accepts(Resource resource) {
        String name = new ExtendedResourceName(resource.getDataSetName()).getResourceName();
        if (name == null || name.indexOf("://") >= 0) {
            return true;
        }
        String fileName = new File(name).getName().toLowerCase(Locale.ROOT);
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].matcher(fileName).matches()) {
                return true;
            }
        }
        return false;
    }
}
