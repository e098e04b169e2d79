package com.taltelor.VTCL.common.Interfaces;

/**
 * Interface definition defines a method to remap colors
 * from one system to another
 */
public interface ITalteLorColors {

    /**
     * Remaps background color from one color system to another
     * @param backgroundColor - Color that should be remapped
     * @return - Integer value of the remapped color
     */
    Integer remapBackgroundColor(Integer backgroundColor);

    /**
     * Remaps foreground color from one color system to another
     * @param foregroundColor  - Color that should be remapped
     * @return - Integer value of the remapped color
     */
    Integer remapForgroundColor(Integer foregroundColor);

    /**
     * getColor(int) - Method looks up up the color and remaps it to the correct SL Color
     *
     * @param color - the byte compiled color int
     * @return - integer value of the remaped color
     */
    Integer getColor(int color);
}
