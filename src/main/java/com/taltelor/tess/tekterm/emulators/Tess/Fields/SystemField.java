/*
 * Fills a field with a date or time string from the shared SystemFieldSupport notifications,
 * chosen by the field's style bits. The constructor and every setStyle call recompute that choice.
 * Registration changes only when the choice flips between nothing and something: the field
 * registers when it starts showing a value and unregisters when it stops.
 */
package com.taltelor.tess.tekterm.emulators.Tess.Fields;

import com.taltelor.tess.tekterm.SystemFieldSupport;
import com.taltelor.tess.tekterm.TessSystemFieldDateTimeEvent;
import com.taltelor.tess.tekterm.TessSystemFieldDateTimeListener;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;

public class SystemField extends BaseField implements TessSystemFieldDateTimeListener {

	private boolean showDate = false;
	private boolean showTime = false;
	
	public SystemField(Tess tess) {
		super(tess);
		registerDateTimeEvent();
	}

	@Override
	public void DateTimeNotifyEvent(TessSystemFieldDateTimeEvent evt) {

		if(showDate) {
			setValue(evt.getDate());
			return;
		}
		
		if(showTime) {
			setValue(evt.getTime());
			return;
		}
		
	}
	
	public void unRegister() {
		SystemFieldSupport.getInstance().UnRegisterDateTimeEvent(this);
	}

	@Override
	public void setStyle(int style) {
		super.setStyle(style);
		registerDateTimeEvent();
	}
	
	private void registerDateTimeEvent() {
		
		int style = getStyle();
		boolean wasRegistered = showDate || showTime;
		showDate = false;
		showTime = false;
		
		// style bit 0x02 selects the date, bits 0x06 the time
		if((style & 6) == 6) {
			// Style 6 or 7 lands here, so the combined mask must be tested before the date bit it
			// contains. Style 2 or 3 falls to the else below, and style 4 sets neither flag.
			showTime = true;
		}
		
		else if((style & 2) == 2) {
			showDate = true;
		}
		
		if(showDate || showTime) {
			if(!wasRegistered) {
				SystemFieldSupport.getInstance().RegisterDateTimeEvent(this);
			}
		} else if(wasRegistered) {
			unRegister();
		}
	}
}
