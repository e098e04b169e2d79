package com.taltelor.tess.tekterm.emulators.Tess.Fields;

import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.helpers.ResponseBuilder;
import com.taltelor.tess.tekterm.helpers.Utils;
import com.taltelor.tess.tekterm.views.Screen;

import java.util.Arrays;

/**
 * A display-only field: it never takes characters, but Enter can still send a response.
 */
public class StaticField extends BaseField {
	
	/**
	 * Default Constructor
	 * 
	 * @param parent
	 */
	public StaticField(Tess parent) {
		super(parent);
	}
		
	@Override
	public void onDraw(Screen mScreen) {

		// Do nothing if the field is flagged invisible
		if ((iFlag & 2) != 0)
			return;
		
		String tempString = "";
		String _fieldData = fieldData;
		
		// Set the default Style
		mScreen.setStyle(0);
		
		// Password Field - Replace all Characters with asterix'
		if( (iStyle & 8) == 8) {
			char[] chars = new char[_fieldData.length()];
			Arrays.fill(chars, '*');
			_fieldData = new String(chars); 
			mScreen.setStyle(1);
		}
		
		// Handle Field Size
		if( iSize != 0) {
			
			// Exclude Size Violations
			if( iSize < _fieldData.length() )
				_fieldData = _fieldData.substring(0, iSize);
			
			// Handle Align Right
			if( (iStyle & 0x10) == 0x10) {
				// The data was cut to iSize above, so the padded text is exactly iSize wide. With
				// iSize 0 it stays empty unless centering is on.
				tempString =String.format("%1$" + iSize + "s", _fieldData);
			} else {
				tempString = String.format("%1$-" + iSize + "s", _fieldData);
			}
		}
		
		// Check for Centralize
		if (bCenter)
			tempString = Utils.centerString(_fieldData, iSize);

		// Set the Default Field Colours
		mScreen.setBkColor(getConfig().getBackgroundColor());
		// Uses the normal colours, not the edit colours; only iFGCol and iBGCol override them.
		mScreen.setColor(getConfig().getForegroundColor());
			
		// Set the Video Attributes
		mScreen.setStyle( iVidAttr );
		
		// Handle Real Time Updated Field Colours (Overwrite)
		if(iFGCol != -1) 
			mScreen.setColor(iFGCol);
		
		// Handle Real Time Updated Field Colours (Overwrite)
		if(iBGCol != -1) 
			mScreen.setBkColor(iBGCol);
		
		// Draw the field on the screen
		mScreen.print(iCol, iRow, tempString);		
		
		// Dump the Field Properties
		Log.d("SmartTEK-Field"," Fld " + 
			String.format("%02d",iFieldNo) + " Pos:" + String.format("%02d",iCol) + "," + String.format("%02d",iRow ) + " " + 
			"Style:" + String.format("0x%02x",(byte) iStyle) + " " + 
			"Flag:" + String.format("0x%02x",(byte) iFlag) + " " + 
			"VidAttr:" + String.format("0x%02x",(byte) iVidAttr) + " " + 
			"Size:" + String.format("%02d",iSize) + " " + 
			"Val:'" + _fieldData + "'"
		);
	}
	
	/**
	 * Enter sends the F0 response without any template check when enter_to_f0 is on (default
	 * true). Every key returns 0.
	 */
	@Override
	public int onKeyPress(Screen mScreen, int kbCode, int editMode, boolean invalidateScreen) {
		
		if( (kbCode == 13 || kbCode == 10) && getConfig().getPropertyBoolean("enter_to_f0",  true) ) {
			Log.d("SmartTEK-Field", "onEnterKey Field : " + iFieldNo);

			// Add the Screen-Start response code
			ResponseBuilder response = new ResponseBuilder();
			response.append('R');

			// Prepend the Milestone field data
			response = mTess.prependMilestoneResponse(response);

			// F-Code for Enter Key
			response.append("F0");
			response.append(mTess.encodeTESSNumber(iFieldNo));

			// Append data for all modified fields
			mTess.getModifiedFields(response);

			// Write the Enter Response
			mTess.sendTESSData(response.getBytes());

			// Set the Terminal in Guard Mode.
			mTess.lockTerminal(2);
		}
		return 0;
	}
	
}
