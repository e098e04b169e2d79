/*
 * Handles integer results chosen from the smart, servers and connections menus, plus clipboard
 * text copy and paste and screen copy.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLorMenuHandler {

	public void processSmartMenuResult(int menuResult);

	public void processServersMenuResult(int menuResult);

	public void processConnectionsMenuResult(int menuResult, boolean popupLaunch);

	public void clipboardCopyText(boolean asCurrentScreen);
	
	public void clipboardPasteText();

	public void clipboardCopyScreen();

}
