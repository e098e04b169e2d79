package nl.obdalin.jvt220.terminal;

/**
 * A terminal: the served jvt220 library's terminal, whose text cells are handed to a frontend as
 * ITextCell.
 */
public interface ITerminal extends nl.lxtreme.jvt220.terminal.ITerminal
{
    /**
     * One character cell: the character, its colors (0-15) and its attributes.
     */
    interface ITextCell extends nl.lxtreme.jvt220.terminal.ITerminal.ITextCell
    {
    }
}
