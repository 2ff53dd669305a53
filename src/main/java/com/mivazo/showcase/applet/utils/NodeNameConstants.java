/*
 * Holds two shared string constants; the private constructor blocks instantiation.
 */
package com.mivazo.showcase.applet.utils;

public class NodeNameConstants {
    

    public static final String THRESHOLD = "thrsh";
    
    public static final String MEMENTO = "memento";
    
    
    private NodeNameConstants() {
        // never construct
    }

}
