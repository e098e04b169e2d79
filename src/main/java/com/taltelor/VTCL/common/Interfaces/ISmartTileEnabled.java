package com.taltelor.VTCL.common.Interfaces;

/** The purpose of this interface is to identify classes that are smart tile providers and
 * provide functions that can be called to manage the overall state of smart tiles */
public interface ISmartTileEnabled {

    /**
     * This gives access to the provider's tiles for direct tile operations.
     */
    ITalteLorSmartTiles getSmartTiles();

    void setSmartTileMenuCaption();

    void showSmartTile();

    void hideSmartTile();

}
