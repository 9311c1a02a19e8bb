/*
 * Chooses the project type for a location by file extension: .omr and .oop open a
 * MobileProjectRun, and .omp opens a MobileProjectGroup that also receives the session and mapping
 * group id.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.Session;

import java.util.Properties;

public class MobileProjectFactory {

    /**
     * Suffix checks are case-sensitive, so "RUN.OMR" is rejected, and a null name throws.
     */
    public static boolean isMobileProjectResource(String fileName) {
        if(fileName.endsWith(".omr"))
            return true;
        if(fileName.endsWith(".omp"))
            return true;
        if(fileName.endsWith(".oop"))
            return true;
        return false;
    }

    public static MobileProject openResource(Resource resource, String location, Properties configuration, Session session, Long mappingGroupID) throws Exception {
        if(location.endsWith(".omr")){
            MobileProjectRun projectRun = new MobileProjectRun(resource, location, configuration);
            return projectRun;
        } else if(location.endsWith(".omp")){
            MobileProjectGroup projectGroup = new MobileProjectGroup(resource, location, configuration, session, mappingGroupID);
            return projectGroup;
        } else if (location.endsWith(".oop")) {
            MobileProjectRun projectRun = new MobileProjectRun(resource, location, configuration);
            return projectRun;
        }
        // Any other extension yields null rather than an exception.
        return null;
    }
}
