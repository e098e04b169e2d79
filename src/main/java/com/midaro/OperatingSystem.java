/*
 * Maps the JVM's os.name property to one of the integer constants and answers platform checks
 * against that value. Detection runs lazily on the first query, and the result is cached in static
 * fields shared by every caller.
 */
package com.midaro;

class OperatingSystem {
    
    public static final int WINDOWS    = 0;
    public static final int LINUX      = 1;
    public static final int SOLARIS    = 2;
    public static final int MAC        = 3;
    public static final int OTHER_UNIX = 4;  
    public static final int HPUX       = 5;
    public static final int AIX        = 6;
    public static final int OPENSERVER = 7;  
    public static final int UNKNOWN    = -1;
    
    /**
     * UNKNOWN also marks "not yet detected", so for an unrecognized system detection reruns on
     * every query and osName is re-read each time.
     */
    private static int osType = UNKNOWN;
    private static String osName;
    
    public static boolean isWindows() {
       return getOsType() == WINDOWS;
    }

    public static boolean isLinux() {
       return getOsType() == LINUX;
    } 

    public static boolean isSolaris() {
        return getOsType() == SOLARIS;
    }
    
    public static boolean isMac() {
        return getOsType() == MAC;
    } 
    
    public static boolean isOtherUnix() { 
        return getOsType() == OTHER_UNIX;
    }

    public static boolean isHpux() {
        return getOsType() == HPUX;
    }                         

    public static boolean isOpenServer() {
        return getOsType() == OPENSERVER;
    }

    public static boolean isAix() {
        return getOsType() == AIX;
    }    

    public static int getOsType() { 
        detectOs();
        return osType; 
    }

    public static String getOsName() {
        detectOs(); 
        return osName;
    }
    
    // Unrecognized systems stay UNKNOWN
    private static void detectOs() { 
        if (osType == UNKNOWN) {
            osName = System.getProperty("os.name");
            // Lower-casing makes the substring tests case-insensitive, and getOsName returns the
            // lower-cased text.
            osName = osName.toLowerCase(); 

            // The tests run in this order and the first matching substring wins, so "mac" is tried
            // only after every other name; "mac os x" becomes MAC, while a name matching no
            // pattern leaves osType UNKNOWN.
            if (osName.indexOf("windows") != -1) {           
                osType = WINDOWS;
            } 
            else if (osName.indexOf("linux") != -1) {
                osType = LINUX;
            }
            else if (osName.indexOf("hp-ux") != -1 || osName.indexOf("hpux") != -1) {
                osType = HPUX;
            }
            else if (osName.indexOf("aix") != -1)   { 
                osType = AIX;
            }
            else if (osName.indexOf("solaris") != -1 || osName.indexOf("sunos") != -1) {
                osType = SOLARIS;
            }
            else if (osName.indexOf("openserver") != -1 || osName.indexOf("openunix") != -1 || osName.indexOf("unixware") != -1) {
                osType = OPENSERVER; 
            }
            else if (osName.indexOf("mac") != -1) {
                osType = MAC;
            }
        }         
    }    
}
