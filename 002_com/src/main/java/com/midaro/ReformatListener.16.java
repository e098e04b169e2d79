package com.midaro;

import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ReformatListener implements ECLPSListener {

  private EspLinkDevice alarmConfig;
  private int alarmMode2 = 0;
  private int alarmBeepCount = 0;
  private DeviceSession session;

  private Method  beepCountMethod       = null;
  private Method  alarmCheckMethod      = null;
  private Method  alarmDoneMethod       = null;
  private char    alarmChar             = (char)255;

  private boolean screenDirty           = false;

  private int cursorCol2;

  private boolean autoUpdate            = true;

  ArrayList pendingFields;

  private TalteLorLogger logger;

  private String terminalType     = "";
  private int    bufferState      = 99999;
  private int    apiCallCount     = 0;

  //----------------------------------------------------------------------------
  /**
    * Looks for the configured VT alarm character on screen and sounds the
    * alarm according to alarmMode2.
   * <p>
    * When called from the session thread, a matching VT alarm character is
    * blanked out of charData if the configuration asks to hide it.
    *
    * @return true only if the VT alarm character was blanked out.
    *
  **/
  private boolean soundAlarm2(ECLPS eclPS, char[] charData, int addr1,
                              int addr2, boolean request_isFromSession) {
   try {
    boolean found_disp_notify = false;

    // Outside VT, calls from the session thread do nothing
    if( !terminalType.startsWith("VT") && request_isFromSession) {
      return( found_disp_notify );
    }

    // This returns before the VT check, so "none" also stops the alarm character from being
    // hidden.
    if(alarmConfig.getAlarmHandling().equals("none")) return( found_disp_notify );

    // ============= Are we a VT protocol terminal type ====================
    if( terminalType.startsWith("VT") ) {
      // VT pseudo-notify
      // If screen data matches the VT alarm character, play alarm sound.
      // If hide, then overwrite on screen area with a space.
      char vt_alarm_char    = alarmConfig.getVtAlarmChar();
      int  vt_alarm_row     = alarmConfig.getVtAlarmRow();
      int  vt_alarm_col     = alarmConfig.getVtAlarmCol();
      boolean vt_alarm_hide = alarmConfig.isVtAlarmHideId();
      // A space would match blank screen area, and a row or column of zero or less means no VT
      // alarm is configured.
      if ((vt_alarm_row > 0) && (vt_alarm_col > 0) &&
          (vt_alarm_char != (char) 0x20)) { // otherwise nothing to do
        int cursor_pos = 0;
        try {
          cursor_pos = eclPS.ConvertRowColToPos(vt_alarm_row, vt_alarm_col);
          // charData is read at cursor_pos - 1, so positions are treated as 1-based; the address
          // must also lie within addr1..addr2.
          if((cursor_pos > 0) && (cursor_pos < (charData.length - 1)) &&
             (cursor_pos >= addr1) && (cursor_pos <= addr2) &&
             isAlarmAllowed() ) {
            // match
            char data = charData[cursor_pos - 1];
            if(data==vt_alarm_char) {
              // Session-thread calls only blank the character and never play a sound; other
              // callers only play it and never blank.
              if(request_isFromSession) {
                if(vt_alarm_hide) {
                  charData[cursor_pos - 1] = (char)0x20;
                  return true;
                }
              } else {
                session.playSound(alarmConfig.getAlarmHandling());
                found_disp_notify = true;
              }
            }
          }
        } catch (Exception cr2p) {
          logger.system_out_write(
            "TalteLor PSEvents soundAlarm() " +
            "could not ConvertRowColToPos(" + alarmConfig.getVtAlarmRow() +
            ", " + alarmConfig.getVtAlarmCol() +
            ")");
        }
      }
    } // VT pseudo-notify

    // A VT alarm already sounded skips the mode-based alarm, so one screen sounds once;
    // session-thread calls never reach it.
    if((!found_disp_notify) && !request_isFromSession && alarmMode2 > 0)
    {
    switch( alarmMode2 )
    {
      case 2:  // Beep, count taken from the emulator
      case 3:  // Beep, configured count
        int num_beeps2;
        if (alarmMode2==3) {
          num_beeps2 = alarmBeepCount;
        } else {
          // Unboxing a null result throws, which the outer handler logs and turns into false.
          num_beeps2 = (Integer)beepCountMethod.invoke(eclPS);
        }
        if (num_beeps2 > 0) {
          for(int tnt = 0; tnt < num_beeps2; ++tnt) {
            logger.send_to_log("soundAlarm: Sending esp_Beep()");
            session.playSound(alarmConfig.getAlarmHandling());
          }
          // Only mode 2 acknowledges the emulator's alarm, and only after at least one beep; mode
          // 3 uses the fixed configured count.
          if (alarmMode2==2) {
            alarmDoneMethod.invoke(eclPS);
          }
        }
        break;
      case 1:   // Sound only while the emulator reports an alarm
        boolean alarm_exists = (Boolean)alarmCheckMethod.invoke(eclPS);
        if( alarm_exists ) {
          session.playSound(alarmConfig.getAlarmHandling());
          alarmDoneMethod.invoke(eclPS);
        }
        break;
      default:
        logger.send_to_log("soundAlarm: Alarm is set to none");
    } // switch alarm type
    } // if we didn't find one already
    // Returns false even after playing a sound, because true means only that the character was
    // blanked.
    return( false );
   } catch (Exception e) {
      logger.system_out_write("TalteLor PSEvents Exception in soundAlarm: " + e);
      return( false );
   }
  }

  //----------------------------------------------------------------------------
  public void soundTone() {
   try {
     session.playSound(alarmConfig.getMessageAudible());
   } catch (Exception e) {
      logger.system_out_write("TalteLor PSEvents Exception in soundTone: " + e);
   }
  }

  private void waitAwhile4(long msec) {
    try {
      Thread.sleep(msec);
    } catch (InterruptedException i) {
      logger.send_to_log("waitAwhile(" + msec + ") interrupted ***");
    }
  }

  //----------------------------------------------------------------------------
  protected void triggerScreenBufferUpdate() {
   try {
      bufferState = 1;
      // For example, 80 columns with emulation type 2 gives 160.
      apiCallCount = (getCols() * getEmulationType());
      logger.send_to_log("triggerScreenBufferUpdate: Setting buffer from 1 to " + apiCallCount);
   } catch (Exception e) {
      logger.system_out_write("TalteLor PSEvents Exception in triggerScreenBufferUpdate: " + e);
   }
  }
  //----------------------------------------------------------------------------
} // class
