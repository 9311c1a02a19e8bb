package com.torvibex.mapping3d.session;

import com.torvibex.mapping3d.model.resource.StorageSpace;

/**
 * The storage spaces a session's user can reach.
 */
public final class StorageSpaces {

    /** The storage spaces. */
    private final StorageSpace[] spaces;

    /**
     * @param spaces the storage spaces
     */
    StorageSpaces(StorageSpace[] spaces) {
        this.spaces = spaces;
    }

    /**
     * Finds a storage space by its id.
     *
     * @param id the id (null finds nothing)
     * @return the storage space, or null
     */
    public final StorageSpace findById(Long id) {
        if (id == null) return null;
        for (StorageSpace space : this.spaces) {
            if (space != null && space.id != null && space.id.longValue() == id.longValue()) return space;
        }
        return null;
    }

    /**
     * Whether a storage space is one of these (same id).
     *
     * @param space the storage space
     * @return true when listed
     */
    final boolean contains(StorageSpace space) {
        return space != null && findById(space.id) != null;
    }
}
