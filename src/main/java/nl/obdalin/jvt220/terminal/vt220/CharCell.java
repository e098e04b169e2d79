package nl.obdalin.jvt220.terminal.vt220;

import nl.obdalin.jvt220.terminal.ITerminal;

/**
 * A character plus its packed attributes; toString shows the character in brackets, e.g. "[a]".
 */
final class CharCell extends CellAttributes implements ITerminal.ITextCell
{
    private char character;

    /**
     * Creates a new CharCell object.
     */
    public CharCell()
    {
        // All attribute bits are zero here, so both colors start at 0, not the default foreground
        // 7.
        this(' ', (short) 0);
    }

    /**
     * Creates a new CharCell instance.
     * 
     * @param character
     * @param attributes
     */
    public CharCell(char character, short attributes)
    {
        super();

        this.character = character;

        // Replaces the whole packed value, colors included; the defaults stay 0 and 7 until
        // changed.
        this.setAttributes(attributes);
    }

    /**
     * Returns the character.
     * 
     * @return the character
     */
    @Override
    public final char getChar()
    {
        return this.character;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(this.character);
        sb.append(']');
        return sb.toString();
    }
}
