/*
 * Maps colour indices 0 to 15 to fixed packed int values; any other index, negatives included,
 * returns 0xFFFFFFFF.
 */
package com.taltelor.tess.tekterm.themes;

public class ClassicTheme extends Theme {
	
    public int getTESSColor(int ref) {
        switch (ref) {
            // Index 0 is the only palette entry with a nonzero top byte.
            case 0: return 0xFF000000;
            case 1: return 0x00FF0000;
            case 2: return 0x0000FF00;
            case 3: return 0x00FFFF00;
            case 4: return 0x000000FF;
            case 5: return 0x00FF00FF;
            case 6: return 0x0000FFFF;
            case 7: return 0x00FFFFFF;
            case 8: return 0x00C0C0C0;
            case 9: return 0x00800000;
            case 10: return 0x00008000;
            case 11: return 0x00808000;
            case 12: return 0x00000080;
            case 13: return 0x008000C0;
            case 14: return 0x00008080;
            case 15: return 0x00808080;
            
            
            default: return 0xFFFFFFFF;
        }
    }
}
