/*
 * Shows a wait cursor on the applet, and through JavaScriptManager, while asynchronous requests
 * are outstanding. incrementWait and decrementWait keep a nesting count and switch state only when
 * it goes from 0 to 1 and from 1 to 0. init must run first to supply the applet and reset the
 * count. Cursor changes reach the Swing event thread one at a time: a newer request replaces any
 * pending one, and each finished change queues the latest pending one. A wait lasting five minutes
 * is reset by a timer that also reports a timeout exception.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.JavaScriptManager;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Cursor;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class CursorManagerUtil {
    private  static JApplet applet;
    
    private static int waitIndex = 0;
    
    /**
     * 5*60*1000 = 300000 ms, five minutes.
     */
    final static int MAX_WAIT_TIME = 5*60*1000;   
    
    private static Timer timer;
    
    
    /**
     * Latest cursor change not yet queued, guarded by mutex; only the newest survives, so quick
     * intermediate states can be skipped.
     */
    private static volatile ModifiableCursorRunnable mcr;
    private static Object mutex = new Object();
    
    /**
     * True when no cursor change is queued or running on the event thread, so the next request may
     * be queued directly.
     */
    private static volatile boolean invokeFromMethod = true;
    
    
    
    private CursorManagerUtil() {}
    
    public static void init(JApplet applet) {
        CursorManagerUtil.applet = applet;
       
        
        // Resets the nesting count, then clears any wait state and cancels a pending timeout
        // timer.
        waitIndex = 0;
        
        setToWait(false);
    }
    
    
     
    private static class ModifiableCursorRunnable implements Runnable {
        private int cursorInt;
        private SimpleEventListener sel;
        
        public ModifiableCursorRunnable(int cursorInt, SimpleEventListener sel) {
            this.cursorInt = cursorInt;
            this.sel = sel;
        }
        
        public void run() {
            
            
            // Depends on init having set applet.
            applet.setCursor(Cursor.getPredefinedCursor(cursorInt));
            
            // Reports completion only after the cursor is set, so the next pending change is
            // queued strictly after this one.
            sel.eventOccured();
        }
    }
    
    private static SimpleEventListener sel = new SimpleEventListener() {
        public void eventOccured() {
            synchronized(mutex) {
                // With nothing pending, the next request is allowed to queue itself directly.
                if (mcr == null) {
                    invokeFromMethod = true;
                }
                else {
                    SwingUtilities.invokeLater(mcr);
                    mcr = null;
                }
            }
        }
    };
    
    private static void setAppletCursorToWait(boolean b) {
        int cursorInt;
       
        
        if (b) {
            cursorInt = Cursor.WAIT_CURSOR;
        }
        else {
            cursorInt = Cursor.DEFAULT_CURSOR;   
        }
        
        synchronized(mutex) {
            // Overwrites any change still pending; for example, a wait followed quickly by a
            // default while one runs leaves only the default to apply.
            mcr = new ModifiableCursorRunnable(cursorInt, sel);
       
            // Queues right away only when nothing is in flight, then marks a change as in flight
            // until the listener reports it done.
            if (invokeFromMethod) {
                SwingUtilities.invokeLater(mcr);
                mcr = null;
                invokeFromMethod = false;
            }
        }
            
    }
        
    
    
    private static void setToWait(boolean b) {
        setAppletCursorToWait(b);
        
        JavaScriptManager.setJavaScriptCursorToWait(b);
        
        if (b) {
            
            // Schedule a task that sets the app and javascript to default and
            // reports a timeout exception
            TimerTask tt = new TimerTask() {
                
                public void run() {
                    
                    // Set to default
                    setToWait(false);
                    
                    // Report an exception to be logged
                    ExceptionUtil.exceptionOccured(new Exception("A timeout error has occured, please contact technical support."));
                    
                    timer = null;
                }
            };
            
            // A new Timer for each wait; cancel ends its thread when waiting stops.
            timer = new Timer();
            timer.schedule(tt, MAX_WAIT_TIME);
        }
        else if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    
    /**
     * This is here for nested asyncronous requests.
     */
    public static synchronized void incrementWait() {
        waitIndex++;
        
        
        // Only the first outstanding request starts the wait: counts 0→1→2 call setToWait(true)
        // once.
        if (waitIndex == 1) {
            setToWait(true);
        }
        
    }
    
    /**
     * This is here for nested asyncronous requests.
     */
    public static synchronized void decrementWait() {
        waitIndex--;

        // Only the last completion ends the wait: 2→1 keeps waiting, 1→0 restores the default
        // cursor and cancels the timeout.
        if (waitIndex == 0) {
            setToWait(false);
        }
        
    }
    
}
