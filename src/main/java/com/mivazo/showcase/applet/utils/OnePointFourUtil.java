/*
 * Parses a boolean leniently: "true" in any letter case, after trimming, gives true; null or
 * anything else gives false.
 */
package com.mivazo.showcase.applet.utils;

public class OnePointFourUtil {
    
    private OnePointFourUtil() {
        // never instantiate;
    }
    
    
    public static boolean parseBoolean(String s) {
        
        if (s != null && s.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }

    }

}
