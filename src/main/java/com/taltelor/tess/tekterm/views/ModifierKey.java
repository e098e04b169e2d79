/*
 * Sticky modifier as a five-state machine. A press and release with no other key leaves it active
 * for one keypress. Using it while held clears it on release. Pressing it again while pending
 * keeps it active until the next press. isActive is true in every nonzero state.
 */
package com.taltelor.tess.tekterm.views;

public class ModifierKey {

	private int state = 0;

	public void onPress() {
		
		switch (state) {
		case 0:
			state = 1;
			break;
		case 1:
			break;
		case 2:
			state = 4;
			break;
		case 3:
			break;
		case 4:
			state = 0;
			break;
		default:
			break;
		}
		
	}

	public void onRelease() {
		
		switch (state) {
		case 0:
			break;
		case 1:
			state = 2;
			break;
		case 2:
			break;
		case 3:
			state = 0;
			break;
		case 4:
			break;
		default:
			break;
		}
	}

	public void adjustAfterKeypress() {
		
		switch (state) {
		case 0:
			break;
		case 1:
			state = 3;
			break;
		case 2:
			state = 0;
			break;
		case 3:
			break;
		case 4:
			break;
		default:
			break;
		}
	}
	
	public boolean isActive() {
		return state!=0;
	}
}
