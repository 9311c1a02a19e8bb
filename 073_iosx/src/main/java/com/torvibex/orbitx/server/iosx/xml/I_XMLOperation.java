/*
 * Contract for one XML request operation; the dispatcher runs only the first loaded operation
 * whose canRun accepts the element.
 */
package com.torvibex.orbitx.server.iosx.xml;

import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.services.login.publics.Login;

import org.w3c.dom.Element;

/**
 * Interface used for the operations ran by the Run Operations Command.
 */
public interface I_XMLOperation {
    /**
     * A thrown exception is logged, and that element is then skipped.
     */
    boolean canRun(I_IOSServer server, I_IOSSession session, Element operationElement, Login login) throws Exception;
    /**
     * Output is appended under parentResponseElement, the shared Result element.
     */
    void run(I_IOSServer server, I_IOSSession session, Element operationElement, Element parentResponseElement,
             Login login) throws Exception;
}
