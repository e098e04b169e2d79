/*
 * Declares callbacks that act on connection, server and smart menu results, plus clipboard screen
 * copy, text paste, and text copy with an isCut flag.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ITalteLorMenuHandler {
    void processConnectionsMenuResult(int returnValue, boolean connected);

    void processServersMenuResult(int serverID);

    void processSmartMenuResult(int result);

    void clipboardCopyScreen();

    void clipboardPasteText();

    public void clipboardCopyText(boolean isCut);
}
