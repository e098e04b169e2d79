package com.midaro;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Builds GUI command packets and hands them to sendPacket or sendString. Each packet is 'AA~', a
 * three-digit sequence, '~', a two-digit command, '~', the data, and a closing '~'. Every send
 * method catches Exception and only logs it, so callers never see a failure. In the splitting
 * methods, packets already sent stay sent.
 */
public final class DeviceSession extends Thread {
    private int state = 0;
    private long startTime;
    private boolean ready = false;
    private boolean paused2 = false;
    private boolean closing2 = false;
    private TalteLorLogger logger;
    private TalteLorSession connection2;
    private TaclSession altSession;
    private VtaclSession aclHandler;
    private MessageQueue responseQueue = new MessageQueue();
    private boolean expectingResponse = false;
    private int heartbeatSeconds = 120;
    private boolean busy = false;
    private int errorCount = 0;
    private Cipher blowfishDecipher;
    private Cipher cipher;
    public static final int MODE_TWO = 2;

    // button definition sent by sendButtons()
    public class TapSpot {
        /**
         * One button for sendButtons. id, rate, retries and bottom go out as 3, 2, 3 and 2 digit
         * fields, followed by host and hint separated by '~'. setName replaces host and setValue
         * replaces hint.
         */
        private int id = 0;
        private int rate = 0;
        private int retries = 0;
        private int bottom = 0;
        private String host = "";
        private String hint = "";
        private int flags = 0;
        
        public TapSpot(int id, int rate, int retries, int bottom, String host, String hint, int flags) {
            this.id = id;
            this.rate = rate;
            this.retries = retries;
            this.bottom = bottom;
            this.host = host;
            this.hint = hint;
            this.flags = flags;
        }
        public int getId() { return this.id; }
        public int getRate() { return this.rate; }
        public int getRetries() { return this.retries; }
        public int getBottom() { return this.bottom; }
        public String getHost() { return this.host; }
        public String getHint() { return this.hint; }
        public int getFlags() { return this.flags; }
        public void setName(String host) {
            this.host = host;
        }
        public void setValue(String hint) {
            this.hint = hint;
        }
    }

    // returns the result code from the service when a size is given, else -1
    public int sendBackground(boolean active, int action, int height, long size, String background, boolean clearQueue) {
        int error = -1;
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Background()");
            if (clearQueue) {
                logger.send_to_log("esp_GUI_Background() - Clearing responseQueue");
                responseQueue.clear();
            }
            // Taken before the header is built because the same number must appear in the header
            // and be passed to transformIfEnabled.
            int sequence = nextSequenceId();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("57");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();

            if (active) {
                Buffer_data.append('1');
            } else {
                Buffer_data.append('0');
            }
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("000" + Integer.toString(action), 3));
            Buffer_data.append('~');
            // right(..., 1) keeps a single character, so height must be 0–9 to be sent as given.
            Buffer_data.append(StringUtil.right("0" + Integer.toString(height), 1));
            Buffer_data.append('~');
            // Size goes out as eight hex digits, so 4096 becomes '00001000'.
            Buffer_data.append(StringUtil.right("00000000" + Long.toHexString(size), 8));
            Buffer_data.append('~');

            // use the cached image path when a size is given
            if (size > 0) {
                background = "imagecache/" + background;
            }
            Buffer_data.append(background.trim());
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            // Only the data bytes go to transformIfEnabled, together with this packet's sequence
            // number. The header is copied unchanged, and the end tag is added after the
            // transform, so it is never altered.
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionMode() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
            // Set only after sendPacket returns, so a send that throws leaves the previous value.
            this.expectingResponse = !active;

            // check to see if paused
            if (this.isPaused()) {
                return error;
            }

            // wait for response if the size > 0
            if (size > 0) {
                int timeout = 3000;
                logger.send_to_log("esp_GUI_Background() waiting for service response");
                byte[] response = this.awaitServiceResponse("57", timeout, clearQueue);

                // an AB reply to command 57 carries the result code
                if (response[0] == 'A' && response[1] == 'B' && response[7] == '5' && response[8] == '7') {
                    error = Integer.parseInt(new String(response, 10, 2));
                } else {
                    logger.send_to_log("esp_GUI_Background() received unexpected response: '" + new String(response) + "'");
                }
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Background(): " + x);
        }

        return error;
    }

    /**
     * Sends the buttons as '|'-separated records, split into as many command 51 packets as needed.
     * A null or empty list sends nothing and does not start a set.
     */
    public void sendButtons(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Buttons()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            for (int i = 0; i < arraylist.size(); i++) {
                TapSpot Button_spot = (TapSpot) arraylist.get(i);
                StringBuffer Buffer_button = new StringBuffer();

                // get each button in the list and build command...
                Buffer_button.append(StringUtil.right("000" + Integer.toString(Button_spot.getId()), 3));
                Buffer_button.append(StringUtil.right("00" + Integer.toString(Button_spot.getRate()), 2));
                Buffer_button.append(StringUtil.right("000" + Integer.toString(Button_spot.getRetries()), 3));
                Buffer_button.append(StringUtil.right("00" + Integer.toString(Button_spot.getBottom()), 2));
                // '~' and '|' delimit fields and records, so they go out as the literal text '[hex
                // 7E]' and '[hex 7C]'. Escaping happens before the length checks, and each one
                // adds seven characters, so 'a~b' becomes ten characters.
                Buffer_button.append(Button_spot.getHost().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                Buffer_button.append("~");
                Buffer_button.append(Button_spot.getHint().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                // A single button over 435 characters can never fit, so it is dropped and logged.
                // Without this check, case 3 would send an empty buffer and retry the same button
                // endlessly. The +1 in the next test counts the '|' separator even for the first
                // button, so data stays at most 436 characters: 400 + 35 + 1 = 436 is accepted,
                // and one character more flushes.
                if (Buffer_button.length() > 435) {
                    // case 1: button text will not fit in one message, so skip it
                    logger.send_to_log("esp_GUI_Buttons(): Skipping button because API data size of " + Buffer_button.length() + " is larger than maximum packet size of 435.");
                    logger.send_to_log("esp_GUI_Buttons(): TOO BIG - '" + Buffer_button.toString() + "'");
                } else if (Buffer_data.length() + Buffer_button.length() + 1 < 437) {
                    // case 2: buttons fit nicely into one packet
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_button);
                } else {
                    // case 3: buttons will not all fit in one message, 
                    //         so construct header with what we have and send it
                    //         then process the current button again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequenceId();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("51");
                    Buffer_header.append("~");
                    // '1~' marks the first packet of a set. Once it is sent, continued becomes
                    // true, so every later packet of this call, including the final one after the
                    // loop, carries '0~'. A caller passing true continues a set started by an
                    // earlier call.
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    buff = Buffer_data.toString().getBytes();
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionMode() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag
                    this.sendPacket(tiny);
                    Buffer_data = new StringBuffer();
                    // Stepping back rebuilds the same button against the now empty buffer. Case 1
                    // already dropped anything over 435 characters, so it always fits on the
                    // second pass (0 + 435 + 1 = 436).
                    i--;
                }
            }

            // construct header for last loop....
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequenceId();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("51");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes();
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionMode() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag
                this.sendPacket(tiny);
            }
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Buttons(): " + x);
        }
    }

    /**
     * Sends six '~'-separated text fields as one command 56 packet. Each text has '~' escaped and
     * is trimmed after escaping. A null argument throws before anything is sent and is only
     * logged.
     */
    public void sendDialog(String text1, String text2, String text3, String text4, String text5, String text6) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Dialog()");
            int sequence = nextSequenceId();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("56");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();

            // generate message field data
            Buffer_data.append(text1.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text2.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text3.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text4.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text5.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text6.replace("~", "[hex 7E]").trim());
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionMode() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_OIA(): " + x);
        }
    }

    /**
     * Uses the same packet splitting and first-packet flag as sendButtons, under command 52.
     */
    public void sendFields(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        boolean isVT = false;
        try {
            logger.send_to_log("esp_GUI_Fields()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }
            if (this.aclHandler != null) {
                // The aclHandler keyboard terminal type wins. connection2 settings are read only
                // when there is neither aclHandler nor altSession, so with only altSession present
                // isVT stays false.
                isVT = aclHandler.getKeyboard().getTerminalType().startsWith("VT");
            } else if (this.altSession == null) {
                isVT = (connection2.getSettings().getTerminalType().startsWith("VT"));
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            for (int i = 0; i < arraylist.size(); i++) {

                // get each field in the list and build command...
                ScreenField sf = (ScreenField) arraylist.get(i);
                StringBuffer Buffer_field = new StringBuffer();
                Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getRow()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(sf.getColumn()), 2));
                // Both branches give a three-character size. Indent 1 sends maxLength as three
                // digits; otherwise one indent digit is followed by two digits of maxLength *
                // indent, so indent 2 with maxLength 20 gives '240'.
                if (sf.getIndent() == 1) {
                    Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getMaxLength()), 3));
                } else {
                    Buffer_field.append(StringUtil.right("0" + sf.getIndent(), 1));
                    Buffer_field.append(StringUtil.right("00" + Integer.toString(sf.getMaxLength() * sf.getIndent()), 2));
                }
                Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getColorCode()), 3)); // color
                if (isVT) {
                    Buffer_field.append(sf.getCompressed().replace('_', ' ').replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                } else {
                    Buffer_field.append(sf.getCompressed().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                }
                // The +1 reserves room for the '|' separator even for the first field, so data
                // stays at most 436 characters: 400 + 35 + 1 = 436 is accepted, and one more
                // character flushes.
                if (Buffer_data.length() + Buffer_field.length() + 1 < 437) {
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_field);
                } else {
                    // construct header with what we have now and send it, then process the current field again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequenceId();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("52");
                    Buffer_header.append("~");
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    // ISO-8859-1 gives one byte per character, so the byte count matches the
                    // character count used in the 437 check. The other commands use the platform
                    // default charset.
                    buff = Buffer_data.toString().getBytes("8859_1");
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionMode() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag

                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag

                    this.sendPacket(tiny);
                    Buffer_data = new StringBuffer();   //start gathering next set
                    i--;
                }
            }

            // send what is left
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequenceId();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("52");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes("8859_1");
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionMode() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag

                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag

                this.sendPacket(tiny);
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Fields(): " + x);
        }
    }

    /**
     * Sends one field as a single command 53 packet. A null field sends nothing.
     */
    public void sendFieldUpdate(ScreenField sf) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_FieldUpdate()");
            if (sf == null) {
                return;
            }

            int sequence = nextSequenceId();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("53");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();
            Buffer_data.append(StringUtil.right("000" + Integer.toString(sf.getRow()), 3));
            Buffer_data.append(StringUtil.right("00" + Integer.toString(sf.getColumn()), 2));
            Buffer_data.append(StringUtil.right("000" + Integer.toString(sf.getColorCode()), 3));	// color
            // Underscores are kept only when not in plain mode and either Blowfish is in use or
            // the terminal is not VT. connection2 settings are read only when neither plain nor
            // Blowfish applies.
            if (!this.isUsingPlain() && (this.isUsingBlowfish() || (!connection2.getSettings().getTerminalType().startsWith("VT")))) {
                Buffer_data.append(sf.getCompressed());
            } else {
                Buffer_data.append(sf.getCompressed().replace('_', ' '));
            }

            // add the 'header' string to the array...
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes("8859_1");
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionMode() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_FieldUpdate(): " + x);
        }
    } 

    // returns the result code from the service when a size is given, else -1
    public int sendImage(int row, int column, int height, int width, int mode, long size, String imageName, String caption, String firstOption, String secondOption, boolean clearQueue) {
        // Stays -1 unless a size was given, the session is not paused, and a well-formed reply
        // arrived.
        int error = -1;
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Image()");
            if (clearQueue) {
                logger.send_to_log("esp_GUI_Image() - Clearing responseQueue");
                responseQueue.clear();
            }
            int sequence = nextSequenceId();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("58");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();
            // Column comes before row here, as in sendMenuBlockDefine, while sendFields and
            // sendFieldUpdate send row first.
            Buffer_data.append(StringUtil.right("000" + Integer.toString(column), 3));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00" + Integer.toString(row), 2));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("000" + Integer.toString(width), 3));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00" + Integer.toString(height), 2));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("0" + Integer.toString(mode), 1));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00000000" + Long.toHexString(size), 8));
            Buffer_data.append('~');
            Buffer_data.append(caption.replace("~", "[hex 7E]").trim());
            Buffer_data.append('~');

            // use the cached image path when a size is given
            if (size > 0) {
                imageName = "imagecache/" + imageName;
            }
            Buffer_data.append(imageName.replace("~", "[hex 7E]").trim());
            // Options are appended only for a version of 14.01 or later, parsed from the first
            // five characters, so '14.02.1' gives 14.02. A version string that does not parse
            // throws before sendPacket, so no packet goes out.
            if (Double.parseDouble(StringUtil.left(this.getVersionString(), 5)) >= 14.01) {
                // Both options are sent together when either first character is not '0'. An empty
                // option string throws here, and nothing is sent.
                if ((firstOption.charAt(0) != '0') || (secondOption.charAt(0) != '0')) {
                    Buffer_data.append('~');
                    Buffer_data.append(firstOption.charAt(0));
                    Buffer_data.append('~');
                    Buffer_data.append(secondOption.charAt(0));
                }
            }
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionMode() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);

            // check to see if paused
            if (this.isPaused()) {
                return error;
            }

            // wait for response if the size > 0
            if (size > 0) {
                int timeout = 3000;
                logger.send_to_log("esp_GUI_Image() waiting for service response");
                byte[] response = this.awaitServiceResponse("58", timeout, clearQueue);

                // an AB reply to command 58 carries the result code
                if (response[0] == 'A' && response[1] == 'B' && response[7] == '5' && response[8] == '8') {
                    error = Integer.parseInt(new String(response, 10, 2));
                } else {
                    logger.send_to_log("esp_GUI_Image() received unexpected response: '" + new String(response) + "'");
                }
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Image(): " + x);
        }
        return error;
    }

    /**
     * Like sendButtons, under command 59. Consecutive labels sharing a name carry the name only on
     * the first of them in each packet.
     */
    public void sendLabels(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Labels()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            String label = null;
            String lastLabel = "";
            for (int i = 0; i < arraylist.size(); i++) {

                // get each label in the list and build command...
                GraphicField f = (GraphicField) arraylist.get(i);
                StringBuffer Buffer_field = new StringBuffer();
                Buffer_field.append(StringUtil.right("000" + Integer.toString(f.getId()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(f.getCode()), 2));
                Buffer_field.append(StringUtil.right("000" + Integer.toString(f.getWidth()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(f.getHeight()), 2));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getX()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getY()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getFlags()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getKind()), 1));
                // watch the last label to make sure we don't send contiguous labels with the same name
                label = f.getLabel();
                // A label equal to the one just before it in this packet is sent with an empty
                // name; the header and footer still follow.
                if (!label.equals(lastLabel)) {
                    Buffer_field.append(label.replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                    lastLabel = label;
                }

                // add the header and footer
                Buffer_field.append("~");
                Buffer_field.append(f.getHeader().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                Buffer_field.append("~");
                Buffer_field.append(f.getFooter().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                if (Buffer_field.length() > 435) {
                    // case 1: label text will not fit in one message, so skip it
                    logger.send_to_log("esp_GUI_Labels(): Skipping label because API data size of " + Buffer_field.length() + " is larger than maximum packet size of 435.");
                    logger.send_to_log("esp_GUI_Labels(): TOO BIG - '" + Buffer_field.toString() + "'");
                } else if (Buffer_data.length() + Buffer_field.length() + 1 < 437) {
                    // case 2: labels fit nicely into one packet
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_field);
                } else {
                    // case 3: labels will not all fit in one message, 
                    //         so construct header with what we have and send it
                    //         then process the current label again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequenceId();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("59");
                    Buffer_header.append("~");
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    buff = Buffer_data.toString().getBytes();
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionMode() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag
                    this.sendPacket(tiny);
                    // Clearing lastLabel means the label rebuilt after i-- keeps its name, so each
                    // packet starts with a named label instead of depending on one sent in an
                    // earlier packet.
                    lastLabel = "";
                    Buffer_data = new StringBuffer();
                    i--;
                }
            }

            // construct header for last loop....
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequenceId();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("59");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes();
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionMode() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag
                this.sendPacket(tiny);
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Labels(): " + x);
        }
    }

    // tells the client to define a menu block
    public void sendMenuBlockDefine(FieldCapture c) {
        try {
            logger.send_to_log("esp_GUI_MenuBlock_Define()");
            if (c == null) {
                return;
            }

            int sequence = nextSequenceId();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer = new StringBuffer();
            Buffer.append("AA");
            Buffer.append("~");
            Buffer.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer.append("~");
            Buffer.append("66");					// sub command
            Buffer.append("~");

            // now build data...
            Buffer.append(StringUtil.right("000" + Integer.toString(c.getStartCol()), 3));
            Buffer.append(StringUtil.right("00" + Integer.toString(c.getStartRow()), 2));
            Buffer.append(StringUtil.right("000" + Integer.toString(c.getWidth()), 3));
            Buffer.append(StringUtil.right("00" + Integer.toString(c.getLength()), 2));
            Buffer.append(c.name);
            Buffer.append("~");

            //Send string
            this.sendString(Buffer.toString());
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_MenuBlock_Define(): " + x);
        }
    }
}
