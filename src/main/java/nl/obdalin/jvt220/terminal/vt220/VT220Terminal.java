package nl.obdalin.jvt220.terminal.vt220;

import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.emulations.connections.NetworkTrace;
import com.taltelor.VTCL.emulations.helpers.Message;
import com.taltelor.common.MessageParameters;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.BitSet;

import nl.lxtreme.jvt220.terminal.vt220.VT220Parser.CSIType;
import nl.obdalin.jvt220.terminal.ITerminal;
import nl.obdalin.jvt220.terminal.ITerminalFrontend;

/**
 * VT220 terminal: the served jvt220 library's VT220Terminal does the parsing and the screen
 * buffer. On top of it this class keeps the text that a read leaves unparsed (a sequence split
 * across reads) for the next read, holds back reads while more data is known to follow (deferred
 * screen updates), drops NUL characters, shows the upper half (0xA0-0xFF) through the code page
 * table of the default code page, answers ENQ with the answerback text, tracks the host's
 * keyboard lock (mode 2, KAM) and passes its cells to an ITerminalFrontend with colors 0-15
 * (the library's 0, "default", becomes the default color). What the host sends in printer
 * controller mode (ESC[5i to ESC[4i) is not shown: it is written to the print file and message 23
 * tells the session, as the Tess emulator spools its print jobs.
 */
public class VT220Terminal extends nl.lxtreme.jvt220.terminal.vt220.VT220Terminal implements ITerminal
{
    private final Metrics metrics;
    private final CodePageManager codePageManager = new CodePageManager();
    /** Code page table in use; 256 entries, null where unmapped. */
    private Integer[] gl;
    private final StringBuilder input = new StringBuilder();

    private boolean usingDeferredScreenUpdates = false;
    private boolean rejectNullCharacters = true;
    private boolean iteSupport = false;
    private boolean localEcho = false;
    private volatile boolean keyboardEnabled = true;
    private String answerback = "";
    private String printFileName;
    /** The host's print job while printer controller mode is on, else null. */
    private StringBuilder printJob;
    private int defaultBackground = 0;
    private int defaultForeground = 7;

    private Log logger;
    private NetworkTrace networkTrace;
    private ITalteLorMNemonicMapper mnemonicMapper;

    public VT220Terminal(int columns, int lines, Metrics metrics)
    {
        super(columns, lines);
        // The library prints its log to stdout from level 0 on; it stays quiet until
        // setLogLevel turns it on.
        setLogLevel(-1);
        this.metrics = metrics;
        this.gl = codePageManager.getDefaultCodePage();
    }

    public void setUsingDeferredScreenUpdates(boolean deferred)
    {
        this.usingDeferredScreenUpdates = deferred;
    }

    public CodePageManager getCodePageManager()
    {
        return codePageManager;
    }

    /**
     * Makes a new default code page take effect.
     */
    public void resetGraphicState()
    {
        this.gl = codePageManager.getDefaultCodePage();
    }

    public Integer[] getGL()
    {
        return gl;
    }

    public void setLogger(Log log)
    {
        this.logger = log;
    }

    public void setNetworkTrace(NetworkTrace networkTrace)
    {
        this.networkTrace = networkTrace;
    }

    public void enableITESupport(boolean enable)
    {
        this.iteSupport = enable;
    }

    public void enableC18bitMode(boolean enable)
    {
        set8bitMode(enable);
    }

    public void rejectNullCharacters(boolean reject)
    {
        this.rejectNullCharacters = reject;
    }

    public void setDefaultColors(int background, int foreground)
    {
        this.defaultBackground = background;
        this.defaultForeground = foreground;
    }

    public void setLocalEcho(boolean localEcho)
    {
        this.localEcho = localEcho;
    }

    public boolean getLocalEcho()
    {
        return localEcho;
    }

    public void setTalteLorMnemonicMapper(ITalteLorMNemonicMapper mapper)
    {
        this.mnemonicMapper = mapper;
    }

    public void setAnswerback(String answerback)
    {
        this.answerback = answerback;
    }

    public void setPrintFileName(String printFileName)
    {
        this.printFileName = printFileName;
    }

    public boolean isKeyboardEnabled()
    {
        return keyboardEnabled;
    }

    public void setFrontend(ITerminalFrontend frontend)
    {
        super.setFrontend(new FrontendAdapter(frontend));
    }

    /**
     * Parses text; with more set and deferred screen updates on, the text is only kept until a
     * read without more.
     */
    public synchronized int read(CharSequence text, boolean more) throws IOException
    {
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch != 0 || !rejectNullCharacters)
                input.append(ch);
        }
        while (printJob != null || input.indexOf("\033[5i") >= 0)
        {
            if (printJob == null)
            {
                int start = input.indexOf("\033[5i");
                read(input.substring(0, start));
                input.delete(0, start + 4);
                printJob = new StringBuilder();
            }
            // an end split across reads waits in input for the rest
            int end = input.indexOf("\033[4i");
            int upTo = end >= 0 ? end : Math.max(0, input.length() - 3);
            printJob.append(input, 0, upTo);
            input.delete(0, end >= 0 ? end + 4 : upTo);
            if (end < 0)
                return 0;
            spoolPrint();
        }
        if (usingDeferredScreenUpdates && more)
            return 0;
        int parsed = read(input);
        input.delete(0, parsed);
        return parsed;
    }

    private void spoolPrint()
    {
        try (FileOutputStream out = new FileOutputStream(printFileName))
        {
            out.write(printJob.toString().getBytes("8859_1"));
        }
        catch (IOException e)
        {
            if (logger != null)
                logger.e("VT220Terminal", "Print file: " + e.getMessage());
        }
        printJob = null;
        MessageParameters<String, Object> params = new MessageParameters<>();
        params.put("printFileName", printFileName);
        ((FrontendAdapter) getFrontend()).frontend.sendSLMessageNow(new Message(23, params));
    }

    @Override
    public void handleCharacter(char ch) throws IOException
    {
        Integer mapped;
        if (ch >= 0xA0 && ch <= 0xFF && gl != null && (mapped = gl[ch]) != null)
        {
            int idx = getAbsoluteCursorIndex();
            if (isInsertMode())
                idx = insertChars(idx, (char) mapped.intValue(), 1) + 1;
            else
                idx = writeChar(idx, (char) mapped.intValue());
            updateCursorByAbsoluteIndex(idx);
            return;
        }
        super.handleCharacter(ch);
    }

    @Override
    public void handleControl(char controlChar) throws IOException
    {
        if (controlChar == 0x05)
        {
            write(answerback);
            return;
        }
        super.handleControl(controlChar);
    }

    @Override
    public void handleCSI(CSIType type, int... parameters) throws IOException
    {
        if (type == CSIType.SM || type == CSIType.RM)
        {
            for (int p : parameters)
                if (p == 2)
                    keyboardEnabled = (type == CSIType.RM);
        }
        super.handleCSI(type, parameters);
    }

    /**
     * Hands the library's frontend calls on to an ITerminalFrontend; the bell becomes message 4.
     */
    private class FrontendAdapter implements nl.lxtreme.jvt220.terminal.ITerminalFrontend
    {
        private final ITerminalFrontend frontend;

        FrontendAdapter(ITerminalFrontend frontend)
        {
            this.frontend = frontend;
        }

        @Override
        public void connect(InputStream inputStream, OutputStream outputStream) throws IOException
        {
            frontend.connect(inputStream, outputStream);
        }

        @Override
        public void connect(OutputStream outputStream) throws IOException
        {
            frontend.connect(outputStream);
        }

        @Override
        public void disconnect() throws IOException
        {
            frontend.disconnect();
        }

        @Override
        public Dimension getMaximumTerminalSize()
        {
            return frontend.getMaximumTerminalSize();
        }

        @Override
        public Dimension getSize()
        {
            return frontend.getSize();
        }

        @Override
        public Writer getWriter()
        {
            return frontend.getWriter();
        }

        @Override
        public boolean isListening()
        {
            return frontend.isListening();
        }

        @Override
        public void setReverse(boolean reverse)
        {
            frontend.setReverse(reverse);
        }

        @Override
        public void setSize(int columns, int lines)
        {
            frontend.setSize(columns, lines);
        }

        @Override
        public void setTerminal(nl.lxtreme.jvt220.terminal.ITerminal terminal)
        {
            frontend.setTerminal(VT220Terminal.this);
        }

        @Override
        public void terminalChanged(nl.lxtreme.jvt220.terminal.ITerminal.ITextCell[] cells, BitSet heatMap)
        {
            ITerminal.ITextCell[] converted = new ITerminal.ITextCell[cells.length];
            for (int i = 0; i < cells.length; i++)
            {
                nl.lxtreme.jvt220.terminal.ITerminal.ITextCell c = cells[i];
                CharCell cell = (c == null) ? new CharCell() : new CharCell(c.getChar(), c.getAttributes());
                int fg = (c == null) ? 0 : c.getForeground();
                int bg = (c == null) ? 0 : c.getBackground();
                cell.setForeground(fg == 0 ? defaultForeground : fg - 1);
                cell.setBackground(bg == 0 ? defaultBackground : bg - 1);
                converted[i] = cell;
            }
            frontend.terminalChanged(converted, heatMap);
        }

        @Override
        public void terminalSizeChanged(int columns, int lines)
        {
            frontend.terminalSizeChanged(columns, lines);
        }

        @Override
        public void writeCharacters(Integer... chars) throws IOException
        {
            frontend.writeCharacters(chars);
        }

        @Override
        public void writeCharacters(CharSequence chars) throws IOException
        {
            frontend.writeCharacters(chars);
        }

        @Override
        public void beep()
        {
            frontend.sendSLMessage(new Message(4));
        }
    }
}
