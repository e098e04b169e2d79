/*
 * Manages smart tiles, which are added with position, span, texts, command, icon, input settings
 * and styling, then drawn, shown or hidden, and cleaned up.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLorSmartTiles {

	void tileButtonAdd(int tileCol, int tileRow, int tileColSize, int tileRowSize, String tileTextImage,
			String tileTextExpand, String tileCommand, String iconName, int group, String inputSapi,
			String inputApplet, String inputAimHint, boolean flash, boolean clip, int fontSize, int bkgndColorIndex);

	boolean isSmartTileVisible();

	void setSmartTileVisible(boolean visible);

	void drawSmartTiles();

	public void tileCleanup();

	public boolean isSmartTileActive();

}
