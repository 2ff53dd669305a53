/*
 * Stores each key's value in a file named sc_<key>.xml in the working directory. Writes and
 * deletes are wrapped in Runnables and added to one static queue shared by all instances, so they
 * return before the disk changes, while retrieve and getKeys run at once on the caller's thread. A
 * retrieve right after persist may therefore see the old file, or throw if none exists yet.
 */
package com.mivazo.showcase.applet.persitance;

import com.mivazo.showcase.applet.JavaScriptManager;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.wigets.SerializedRunnableQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation for persisting to files in the working directory
 */
public class PersistanceManagerFileImpl implements PersistanceManager {

    /**
     * The queue for writing
     */
    private static SerializedRunnableQueue writingQueue = new SerializedRunnableQueue();

    public void persist(final String key, final String value, Date expirationDate) throws Exception {
        Runnable r = new Runnable() {

            public void run() {
                try {
                    // The value is encoded before writing, and retrieve decodes it line by line.
                    FileWriter fw = new FileWriter("sc_" + key + ".xml");
                    String encodedValue = JavaScriptManager.encodeForCookie(value);
                    fw.write(encodedValue);
                    fw.close();
                }
                catch (Exception e) {
                    // Failures are only logged, because this runs later from the queue with no
                    // caller to throw to.
                    ExceptionUtil.logException(e);
                }
            }
        };
        writingQueue.add(r);
    }

    public String retrieve(String key) throws Exception {
        StringBuffer sb = new StringBuffer();
        FileReader fr = new FileReader("sc_" + key + ".xml");
        BufferedReader br = new BufferedReader(fr);
        boolean done = false;
        while (!done) {
            String curLine = br.readLine();
            if (curLine == null) {
                done = true;
            }
            else {
                // Each line is decoded on its own and rejoined with \n; readLine drops \r, so a
                // \r\n file comes back with \n only.
                curLine = JavaScriptManager.decodeForCookie(curLine);
                sb.append(curLine);
                sb.append("\n");
            }
        }
        br.close();
        // no newline after the last line
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    public Set<String> getKeys() throws Exception {
        Set<String> keySet = new HashSet<String>();

        File f = new File(".");
        File xmlFileArray[] = f.listFiles(new FileFilter() {

            public boolean accept(File f) {
                return f.getName().startsWith("sc_") && f.getName().endsWith(".xml");
            }
        });

        for (File file : xmlFileArray) {
            String fileName = file.getName();
            int begIndex = "sc_".length();
            int endIndex = fileName.lastIndexOf('.');
            // Example: sc_news.xml gives begIndex 3 and endIndex 7, so the key is news;
            // lastIndexOf keeps dots inside keys, so sc_a.b.xml gives a.b.
            keySet.add(fileName.substring(begIndex, endIndex));
        }

        return keySet;
    }

    public void delete(final String key) throws Exception {
        Runnable r = new Runnable() {

            public void run() {
                File f = new File("sc_" + key + ".xml");
                // A key with no file is skipped quietly.
                if (f.exists()) {
                    f.delete();
                }
            }
        };

        writingQueue.add(r);
    }

}
