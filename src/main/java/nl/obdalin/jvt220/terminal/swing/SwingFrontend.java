package nl.obdalin.jvt220.terminal.swing;

/**
 * Swing component that shows a terminal: the served jvt220 library's SwingFrontend.
 */
public class SwingFrontend extends nl.lxtreme.jvt220.terminal.swing.SwingFrontend
{
    private static final long serialVersionUID = 1L;
}
