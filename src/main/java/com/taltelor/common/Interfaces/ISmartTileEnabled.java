package com.taltelor.common.Interfaces;

public interface ISmartTileEnabled {
	
		
	/**
	 * Gives direct access to the tile operations of ITalteLorSmartTiles.
	 */
	public ITalteLorSmartTiles getSmartTiles();
	
	public void setSmartTileMenuCaption();

	public void showSmartTile();

	public void hideSmartTile();

}
