/*
 * Holds one rutting project's descriptive fields, its analysis results and an optional traject and
 * list of areas, each spatial object paired with a CRS. getObjects returns the text fields as a
 * single row of values. The other methods answer questions about the held data: whether there are
 * results or a traject, which file the item belongs to, and the combined extent of the areas.
 */
package com.torvibex.app.ext.rutting.tab;

import com.torvibex.app.ext.rutting.model.RuttingResult;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

import java.io.File;
import java.util.ArrayList;

public class RuttingItem {
        private File projectFile;
        private String project;
        private String owner;
        private String description;
        private String status;
        private String type;
        private String comment;
        private String label;
        private File analyzeDirectory;
        private ArrayList<RuttingResult> results;
        private CRSSpatialObject traject;
        private ArrayList<CRSSpatialObject> areas;

        public RuttingItem(File projectFile, String name, String owner, String description, String status, String type,
                           String comment, String label, File analyzeDirectory,ArrayList<RuttingResult> results, CRSSpatialObject traject,
                           ArrayList<CRSSpatialObject> areas) {
                this.projectFile = projectFile;
                this.project = name;
                this.owner = owner;
                this.description = description;
                this.status = status;
                this.type = type;
                this.comment = comment;
                this.label = label;
                this.analyzeDirectory = analyzeDirectory;
                this.results = results;
                this.traject = traject;
                this.areas = areas;
        }

        public File getProjectFile() {
                return projectFile;
        }

        public String getProject() {
                return project;
        }

        /**
         * The results list is read without a null check, so the item must be built with a non-null
         * list, even an empty one.
         */
        public boolean hasResults() {
                if ( results.size() > 0 ) {
                        return true;
                } else {
                        return false;
                }
        }

        public File getAnalyzeDirectory() { return  analyzeDirectory; }

        /**
         * Holds seven entries in a fixed order with the project name at index 0, followed by
         * owner, description, status, type, comment and label; the files, results and spatial
         * objects are left out.
         */
        public Object[] getObjects() {
                return new Object[]{project,owner,description,status,type,comment,label};
        }

        /**
         * Compares the raw path strings with no canonical resolution, so "dir/../p" and "p" are
         * not the same even if they name one file; both files must be non-null.
         */
        public boolean same(final File file) {
                return (projectFile.getPath().equals(file.getPath()));
        }

        public boolean hasTraject(){
                if(traject != null){
                        return true;
                }
                return false;
        }

        public String getTrajectCRS() {
                if(traject == null){
                        return null;
                }
                return traject.getCRS();
        }

        /**
         * Return the traject line string
         * @return Path of the traject line, or null if there is no traject.
         */
        public SPath getTraject() {
                if(traject == null){
                        return null;
                }
                // The cast requires the traject's wrapped object to be a SpatialLine; any other
                // geometry throws ClassCastException.
                SpatialLine line = (SpatialLine) traject.getObject();
                return line.getPath();
        }

        public ArrayList<CRSSpatialObject> getAreas(){
                return areas;
        }

        /**
         * Grows one bounds box over every area and tags it with the first non-null CRS found,
         * without checking that the other areas share that CRS.
         */
        public CRSSpatialBounds getBoundsAreas(){
                if(areas == null) return  null;
                String crs = null;
                SpatialBounds bounds = new SpatialBounds();
                CRSSpatialObject so;
                for(int i=0; i< areas.size(); i++){
                        so = areas.get(i);
                        if(crs == null) crs = so.getCRS();
                        bounds.add(so.getObject().getBounds().copy());
                }
                // crs stays null when the list is empty or no area reports a CRS, so the result is
                // null rather than an empty bounds.
                if(crs == null) return null;
                return new CRSSpatialBounds(crs,bounds);
        }
}
