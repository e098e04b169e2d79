/*
 * Implements a button field that can be touched and focused, and that acts when touched or when
 * Enter is pressed. Activation either sends a response naming the field to the host and locks the
 * terminal, or queues a two-byte command that carries iProc. Drawing pads or centers the text,
 * then applies button colors, the field's own colors and focus colors, each layer overriding the
 * one before.
 */
package com.taltelor.tess.tekterm.emulators.Tess.Fields;

import com.taltelor.tess.tekterm.Log;

import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.helpers.ResponseBuilder;
import com.taltelor.tess.tekterm.helpers.Utils;
import com.taltelor.tess.tekterm.views.Screen;

import java.util.Arrays;

public class ButtonField extends BaseField  {

	
	public ButtonField(Tess tess) {
		super(tess);
	}

	@Override
	public boolean isTouchable() {
		return true;
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public boolean onTouched(Screen aScreen, int iTouchedField) {
		Log.d("SmartTEK-Field", "onTouched Field:"+iFieldNo);
		try {
			// A negative iProc means the field reports itself to the host; otherwise the encoded
			// iProc follows command byte 88 on mTess.data.
			if(iProc < 0){
				ResponseBuilder rsResponse=new ResponseBuilder();
				rsResponse.append('R');
				// The returned builder is reassigned because it is the one used from here on.
				rsResponse = mTess.prependMilestoneResponse(rsResponse);
				rsResponse.append("F0");
				rsResponse.append(mTess.encodeTESSNumber(iFieldNo));
				mTess.getModifiedFields(rsResponse);
				mTess.sendTESSData(rsResponse.getBytes());
				mTess.lockTerminal(2);
								
			} else {
 				Byte[] EXEC_PROC_CMD={(byte) 88,mTess.encodeTESSNumber(iProc)};
				mTess.data.put(EXEC_PROC_CMD);				
			}
			return true;
		} catch (InterruptedException e) {
			// If the send or the put is interrupted, the touch reports that it was not handled.
			return false;
		}

	}

	@Override
	public boolean onFocus(Screen aScreen, int iPrevFocusedField) {
		Log.d("SmartTEK-Field", "onFocus Field:"+iFieldNo);
		// Focus changes redraw at once, so the focus colors appear or clear without waiting for
		// another draw.
		mHasFocus = true;
    	onDraw(aScreen);
		aScreen.invalidate();
		return true;
	}
	@Override
	public boolean onLostFocus(Screen aScreen, int iNextFocusedField) {
		Log.d("SmartTEK-Field", "onLostFocus Field:"+iFieldNo);
		mHasFocus = false;
    	onDraw(aScreen);
		aScreen.invalidate();
		return true;
	}

	@Override
	public int onKeyPress(Screen aScreen, int nextitem, int key2item, boolean bTestOnly) {
		// Carriage return or line feed activates the button just as a touch does.
		if(nextitem==0x0D ||nextitem==0x0A){
			onTouched(aScreen, iFieldNo);			
		}
		// Codes carrying the 0xA00000 bits hold a navigation value below them; 0xA00001 gives 1
		// (up). Values 5 and 6 move only when key2item is 0x0C.
		if((nextitem & 0xA00000) == 0xA00000){
			nextitem -= 0xA00000;
			if(nextitem == 1){
		    	return 1; //NEXT_ACT_UP_ITEM
		    } else if (nextitem == 2){
		    	return 2; //NEXT_ACT_DOWN_ITEM;
		    } else if(key2item == 0x0C){
		    	if (nextitem == 5){
		    		return 1; //NEXT_ACT_UP_ITEM
		    	} else if (nextitem == 6){
		    		return 2; //NEXT_ACT_DOWN_ITEM;
		    	}
		    }
		}
		return 4; //ITEM_NOT_CHANGED;
	}


	@Override
	public void onDraw(Screen aScreen) {
		String sToDraw = "";
		String sVal = this.fieldData;
		// Flag bit 0x02 suppresses drawing entirely.
		if ((iFlag & 0x02) != 0) {
			return;
		}		
		aScreen.setStyle(0);
		// Style bit 0x08 masks the value with dots of the same length.
		if ((iStyle & 0x08) == 0x08) {
			char fillchar[] = new char[this.fieldData.length()];
			Arrays.fill(fillchar, '.');
			sVal = new String(fillchar);
			aScreen.setStyle(1);
		}
		// With iSize 6 and "OK", this gives "OK    ", or "    OK" when style bit 0x10 is set; with
		// iSize 0 the text stays empty unless centered.
		if (iSize != 0) {
			if ((iStyle & 0x10) != 0x10) {
				sToDraw = String.format("%1$-" + iSize + "s", sVal);
			} else {
				sToDraw = String.format("%1$" + iSize + "s", sVal);
			}
		}
		if (bCenter) {
			sToDraw = Utils.centerString(sVal, iSize);
		}
		

		aScreen.setBkColor(mTess.getConfig().getPropertyInt("background_button"));
		aScreen.setColor(mTess.getConfig().getPropertyInt("foreground_button"));
		aScreen.setStyle(iVidAttr);
		
		if(iFGCol != -1 ){
			aScreen.setColor(iFGCol);
		}
		if(iBGCol != -1 ){
			aScreen.setBkColor(iBGCol);
		}	
		if (mHasFocus){
			// Focus clears video attribute bits 0x02 and 0x04.
			aScreen.setStyle(iVidAttr & ~(0x02 | 0x04));
			aScreen.setBkColor(mTess.getConfig().getPropertyInt("focus_background_color"));
			aScreen.setColor(mTess.getConfig().getPropertyInt("focus_foreground_color"));
		}
		
		Log.d("SmartTEK-Field", ((mHasFocus) ? "*": " ")+"Btn "+ String.format("%02d", iFieldNo) 
				+ " Pos:"+String.format("%02d", iCol)+","+String.format("%02d", iRow)
				+" Style:"+String.format("0x%02x", (byte)iStyle)
				+" Flag:"+String.format("0x%02x", (byte)iFlag)
				+" VidAttr:"+String.format("0x%02x", (byte)iVidAttr)
				+" Size:"+ String.format("%02d", iSize)
				+" Val:'"+ this.fieldData+"'");
		
		aScreen.print(iCol, iRow, sToDraw);
	}
	

}
