package nl.obdalin.jvt220.terminal.vt220;

/**
 * Packs a cell's attributes into a short. Bits 0-4 hold the foreground, bits 5-9 the background.
 * Bits 10-15 are bold, italic, underline, reverse, hidden and protected.
 */
class CellAttributes
{
    private short attributes;

    private int defaultBackground = 0;
    private int defaultForeground = 7;

    public CellAttributes()
    {
    }

    /**
     * Sets the default colors
     * 
     * @param background
     *            the background color.
     * @param foreground
     *            the foreground color.
     */
    public final void setDefaultColors(int background, int foreground)
    {
        // Unlike setDefaultBackground/setDefaultForeground, this also applies the colors to the
        // current attributes right away.
        this.defaultBackground = background;
        this.defaultForeground = foreground;

        this.setBackground(background);
        this.setForeground(foreground);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if ((object == null) || (getClass() != object.getClass()))
        {
            return false;
        }
        final CellAttributes other = (CellAttributes) object;
        // Only the packed bits are compared; the default colors are not. CharCell inherits this,
        // so its character is not compared either.
        if (this.attributes != other.attributes)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the attributes.
     * 
     * @return the attributes.
     */
    public final short getAttributes()
    {
        // The protected flag is the sign bit, so the value is negative while it is set.
        return this.attributes;
    }

    /**
     * Returns the background
     * 
     * @return the background
     */
    public int getBackground()
    {
        // The mask drops sign extension from the shift, so the result is always 0-31.
        return (this.attributes >> 5) & 0x1F;
    }

    /**
     * Returns the foreground
     * 
     * @return the foreground
     */
    public int getForeground()
    {
        return (this.attributes) & 0x1F;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.attributes;
        return result;
    }

    public boolean isBold()
    {
        return (this.attributes & 0x0400) != 0;
    }

    public boolean isHidden()
    {
        return (this.attributes & 0x4000) != 0;
    }

    public boolean isItalic()
    {
        return (this.attributes & 0x0800) != 0;
    }

    public boolean isProtected()
    {
        return (this.attributes & 0x8000) != 0;
    }

    public boolean isReverse()
    {
        return (this.attributes & 0x2000) != 0;
    }

    public boolean isUnderline()
    {
        return (this.attributes & 0x1000) != 0;
    }

    /**
     * Resets the attributes of this character cell to their defaults.
     */
    public final void reset()
    {
        // Every flag is cleared before the default colors are applied.
        this.attributes = 0;

        this.setBackground(defaultBackground);
        this.setForeground(defaultForeground);
    }

    /**
     * Clears all the attributes, restoring the default colors.
     */
    public final void clear()
    {
        this.reset();
    }

    public final void setAttributes(short newAttributes)
    {
        this.attributes = newAttributes;
    }

    public final void setBackground(int background)
    {
        // Only five bits are kept; e.g. 33 is stored as 1.
        final int bits = (background & 0x1F) << 5;

        // clear existing bits
        this.attributes = (short) (this.attributes & 0xFC1F);
        // set new bits
        this.attributes = (short) (this.attributes | bits);
    }

    public final void setBold(boolean bold)
    {
        this.setFlag(bold, 0x0400);
    }

    public final void setForeground(int foreground)
    {
        // Values above 31 wrap; e.g. 33 is stored as 1.
        final int bits = foreground & 0x1F;

        // clear existing bits
        this.attributes = (short) (this.attributes & 0xFFE0);
        // set new bits
        this.attributes = (short) (this.attributes | bits);
    }

    public final void setHidden(boolean hidden)
    {
        this.setFlag(hidden, 0x4000);
    }

    public final void setItalic(boolean italic)
    {
        this.setFlag(italic, 0x0800);
    }

    public final void setProtected(boolean protectedFlag)
    {
        this.setFlag(protectedFlag, 0x8000);
    }

    public final void setReverse(boolean reverse)
    {
        this.setFlag(reverse, 0x2000);
    }

    public final void setUnderline(boolean underline)
    {
        this.setFlag(underline, 0x1000);
    }

    /**
     * The compound assignments narrow back to short, so 0x8000 lands in the sign bit.
     */
    private void setFlag(boolean set, int flag)
    {
        if (set)
        {
            this.attributes |= flag;
        }
        else
        {
            this.attributes &= ~flag;
        }
    }

    /**
     * Sets the defaultBackground to the given value.
     * 
     * @param defaultBackground
     *            The defaultBackground to set.
     */
    public final void setDefaultBackground(int defaultBackground)
    {
        // Takes effect only at the next reset or clear.
        this.defaultBackground = defaultBackground;
    }

    /**
     * Sets the defaultForeground to the given value.
     * 
     * @param defaultForeground
     *            The defaultForeground to set.
     */
    public final void setDefaultForeground(int defaultForeground)
    {
        this.defaultForeground = defaultForeground;
    }
}
