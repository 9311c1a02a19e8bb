package com.torvibex.app.ext.mapping.logging;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;

/**
 * Listener of a {@link LogWindow}: told when the log of a mapping resource was read again, so
 * that what is shown of the resource can follow.
 */
public interface ILoggingListener {

    /**
     * The log of a mapping resource was read again.
     * @param projectDeclaration the declaration of the resource
     */
    void refresh(ProjectDeclaration projectDeclaration);
}
