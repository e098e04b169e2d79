/*
 * Checked exception that can carry a message, which is passed to Exception's constructor.
 */
package nl.obdalin.jvt220.terminal.vt220;

public class InvaldCodePageException extends Exception
{

    public InvaldCodePageException()
    {
    }

    public InvaldCodePageException(String string)
    {
        super(string);
    }
}
