/*
 * Reports and records exceptions: exceptionOccured shows a dialog with a one-line summary and then
 * logs, while logException renders the full stack trace inside a Runnable and appends it to an
 * in-memory log of at most two StringBuffers. getExceptionString joins those buffers oldest first.
 * The buffer list is the lock shared by the writer and the reader.
 */
package com.mivazo.showcase.applet.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExceptionUtil {

    private static int MAX_EXCEPTION_STRING_BUFFER_SIZE = 10000;

    /**
     * Index 0 is the buffer being written; index 1, when present, holds the previous one.
     */
    private static List<StringBuffer> stringBufferList = new ArrayList<StringBuffer>(2);
    
    static {
        stringBufferList.add(createStringBuffer());
    }
    
    private static StringBuffer createStringBuffer() {
        return new StringBuffer(MAX_EXCEPTION_STRING_BUFFER_SIZE);
    }

    
    public static void exceptionOccured(Throwable t) {
            ShowcaseUtil.displayShowcaseDialog("Error", getFirstErrorString(t));
            logException(t);
    }
    
    
    public static String getFirstErrorString(Throwable t) {
        String message = t.getMessage();
        
        StackTraceElement [] stea = t.getStackTrace(); 
        int ii = 0;
        
        // A null, blank or literal "null" message is replaced by stack frame text, and the loop
        // stops as soon as the string is usable.
        while (ii < stea.length && 
               (message == null || message.trim().equals("") || message.trim().equals("null"))) {
            message = stea[ii++].toString();
        }

        // only here if there is a huge issue...
        if (message == null || message.trim().equals("") || message.trim().equals("null")) {
            message = "Unknown error.";
        }
        
        return message;

    }
    
    public static void logException(final Throwable t) {
        Runnable r = new Runnable() {
            public void run() {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    pw.flush();
                    sw.flush();
                    pw.close();
                    try {
                        sw.close();
                    } catch (Exception e) {
                    }
                    StringBuffer swSb = sw.getBuffer();
                    synchronized (stringBufferList) {
                        StringBuffer eSb = stringBufferList.get(0);
                        // Example: 9,500 stored chars plus an 800-char trace exceeds 10,000, so a
                        // new buffer goes to index 0, the old one shifts to 1 and any older one is
                        // dropped; a single trace over the limit still goes whole into the fresh
                        // buffer.
                        if (eSb.length() + swSb.length() > MAX_EXCEPTION_STRING_BUFFER_SIZE) {
                            // start a fresh buffer, keeping at most one older one
                            try {
                                // This throws when only one buffer exists, and the empty catch
                                // lets that case pass.
                                stringBufferList.remove(1);
                            } catch (Exception e) { }
                            stringBufferList.add(0, createStringBuffer());
                            eSb = stringBufferList.get(0);
                        }
                        eSb.append(sw.getBuffer().toString());
                    }
                
                t.printStackTrace();
            }
        };
        
        
        ShowcaseUtil.startNewMinPriorityThread(r);
        
    }
    
    public static String getExceptionString() {
        StringBuffer sb = new StringBuffer();

        synchronized (stringBufferList) {
            for (int ii = stringBufferList.size() - 1; ii > -1; ii--) {
                StringBuffer sbE = stringBufferList.get(ii);
                sb.append(sbE.toString());
            }
        }
       
        return sb.toString();
    }
}
