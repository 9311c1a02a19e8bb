package com.torvibex.mapping3d.model.bookmark;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.tool.datakey.DataKey;

/**
 * A saved view of a publication: the workspace configuration at the time, shared under a public
 * id. createdByUser made it; user is the user it belongs to (null when it is the publication
 * owner's).
 */
public final class Bookmark {

    public String publicId = null;
    public Publication publication = null;
    public Workspace workspace = null;
    public User createdByUser = null;
    public User user = null;

    @Override
    public String toString() {
        return "Bookmark[publicId='" + this.publicId + "',publication=" + (this.publication == null ? null : this.publication.id) + "]";
    }

    /**
     * Writes the non-null fields as children of root, the nested ones as objects.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.publicId != null)       root.addChild(new DataKey("public_id", this.publicId));
        if (this.publication != null)    this.publication.toDataKey(root.addChild(new DataKey("publication", "")));
        if (this.workspace != null)      this.workspace.toDataKey(root.addChild(new DataKey("workspace", "")));
        if (this.createdByUser != null)  this.createdByUser.toDataKey(root.addChild(new DataKey("created_by_user", "")));
        if (this.user != null)           this.user.toDataKey(root.addChild(new DataKey("user", "")));
        return root;
    }

    /**
     * Reads a bookmark from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the bookmark, or null for a null key
     */
    public static Bookmark fromDataKey(DataKey root) {
        if (root == null) return null;
        Bookmark bookmark = new Bookmark();
        bookmark.publicId = root.getChildValue("public_id", null);
        bookmark.publication = Publication.fromDataKey(root.getChild("publication"));
        bookmark.workspace = Workspace.fromDataKey(root.getChild("workspace"));
        bookmark.createdByUser = User.fromDataKey(root.getChild("created_by_user"));
        bookmark.user = User.fromDataKey(root.getChild("user"));
        return bookmark;
    }
}
