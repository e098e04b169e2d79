package nl.obdalin.jvt220.terminal;

import com.taltelor.VTCL.emulations.helpers.Message;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.BitSet;

/**
 * What a terminal drives: it reports changed cells and size changes, writes its responses through
 * getWriter and passes session messages (such as 4, the bell) on through sendSLMessage.
 */
public interface ITerminalFrontend
{
    void connect(InputStream inputStream, OutputStream outputStream) throws IOException;

    void connect(OutputStream outputStream) throws IOException;

    void disconnect() throws IOException;

    Dimension getMaximumTerminalSize();

    Dimension getSize();

    Writer getWriter();

    boolean isListening();

    void setReverse(boolean reverse);

    void setSize(int columns, int lines);

    void setTerminal(ITerminal terminal);

    void terminalChanged(ITerminal.ITextCell[] cells, BitSet heatMap);

    void terminalSizeChanged(int columns, int lines);

    void writeCharacters(Integer... chars) throws IOException;

    void writeCharacters(CharSequence chars) throws IOException;

    /** Passes msg to the session on another thread. */
    void sendSLMessage(Message msg);

    /** Passes msg to the session on the calling thread. */
    void sendSLMessageNow(Message msg);
}
