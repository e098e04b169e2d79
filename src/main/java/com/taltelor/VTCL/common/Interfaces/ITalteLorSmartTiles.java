package com.taltelor.VTCL.common.Interfaces;

/**
 * In tileButtonAdd, arguments follow the declared signature, not the javadoc order. key comes
 * before type, installPriority is a String, and isVisible and appMode precede severity and order
 * at the end. isVisible and appMode have no javadoc entry, so check callers before reordering any
 * parameter.
 */
public interface ITalteLorSmartTiles {

    void tileCleanup();

    /**
     * Adds a new tile.
     *
     * @param x            SL Grid coordinate to add the tile.
     * @param y            SL Grid coordinate to add the tile.
     * @param width        Width of the tile.
     * @param height       Height of the tile.
     * @param action       In case of a tile being pressed, this parameter should indicate an action, current actions:
     *                     click - for simple buttons.
     *                     send - for a button that send the specified text.
     *                     menu - for a button that opens the menu.
     * @param imagePath    Path for the image that represents the button. Can be relative to the app or absolute
     *                     to the full path. The short keyword "R:" can be used to point to the app resources zip.
     * @param tooltip      A very short tooltip that explains the action (might be displayed with the tile, might be not).
     * @param type         One of the constants might be:
     *                                     o - Button - Simple background with an image and maybe a tooltip.
     *                                     o - Sticky Button - Button that can be click once and remains pressed until its clicked again. Used mainly as application mode keys, like [CTRL], [ALT], [SHIFT]
     * @param severity                     On case the tile has a LED that represents a severity (connections w/ blinking), this one might be
     *                                     specified, currently severity to be one of:
     *                                     >=0   Specified specific color based on pre-defined constant colors.
     *                                     -1   Blinking (used in combine with one of the colors above, i.e. blinking illuminated).
     *                                     -2   EnabledWait – not connected and enabled.
     *                                     -3   DisabledWait – not connected and disabled.
     * @param installPriority              Indicates priority for installation if the hardware version supports an install priority
     * @param key                          In case of the action "SEND", a text can be sent directly to the application. Optional.
     * @param uid                          Opaque application specific id.
     * @param group                        Specifies a group id - For now used to group key modes together.
     * @param order                        Specifies the tile order in case that based on the group id more than one tile exist.
     */
    void tileButtonAdd(int x, int y, int width, int height, String action, String imagePath, String tooltip,
                              String key, int type, String installPriority, String uid, String group,
                              boolean isVisible, boolean appMode, int severity, int order);

    /**
     * Visibility and the active state are queried separately. A tile set can be visible and not
     * active, or the reverse, depending on the implementation.
     */
    boolean isSmartTileVisible();

    void setSmartTileVisible(boolean visible);

    void drawSmartTiles();

    boolean isSmartTileActive();

}
