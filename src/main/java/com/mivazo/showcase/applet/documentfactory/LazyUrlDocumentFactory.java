/*
 * Fetches an XML document from a URL on a separate thread and waits up to one minute for it. A
 * failed or timed-out fetch becomes an error document built by GraphUtil rather than being thrown.
 * When the finished connection reports a status other than 200 or 204, that status and its message
 * head the error document. serialize records only the URL's suffix, escaped for XML, under
 * sourceType "suffixUrl".
 */
package com.mivazo.showcase.applet.documentfactory;

import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Document;

public class LazyUrlDocumentFactory implements DocumentFactory {

    private String urlString;

    public LazyUrlDocumentFactory(String urlString) {
        this.urlString = urlString;
    }

    public Document getDocument() throws Exception {
        Document d = null;
        HttpURLConnection con = null;

        try {

            final URL url = new URL(urlString);
            // The worker keeps its result, connection and failure in volatile fields so this
            // thread can read them after join, even when join returns on timeout with the worker
            // still running.
            DocumentUrlConnectionExceptionRunnable r = new DocumentUrlConnectionExceptionRunnable() {

                private volatile Document d;
                private volatile HttpURLConnection con;
                private volatile Exception exception;

                public void run() {
                    try {
                        con = (HttpURLConnection) url.openConnection();
                        d = DomUtil.domFactory(con.getInputStream());
                    } catch (Exception e) {
                        ExceptionUtil.logException(e);
                        this.exception = e;
                    }
                }

                public Document getDocument() {
                    return d;
                }

                public HttpURLConnection getConnection() {
                    return con;
                }

                public Exception getException() {
                    return exception;
                }

            };
            Thread t = ShowcaseUtil.startNewMinPriorityThread(r);
            // join returns when the worker ends or after 60000 ms, whichever comes first.
            t.join(60000); // wait one minute max.
            // a connection still being read is left to its thread: asking it for its code would wait on that read
            con = t.isAlive() ? null : r.getConnection();
            d = r.getDocument();
            // No document and no recorded exception is reported as a timeout; a recorded exception
            // is rethrown into the catch below.
            if (d == null) {
                Exception e = r.getException();
                if (e == null) {
                    throw new Exception("connection timed out.");
                }
                throw e;
            }
        } catch (Exception e) {
            String message = ExceptionUtil.getFirstErrorString(e);
            // con is set only when the worker finished after opening a connection. For example, a
            // 404 with message "Not Found" yields an error document titled "404 Not Found", while
            // a 200 or 204 falls through to the plain error document.
            if (con != null) {
                int responseCode = con.getResponseCode();
                if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_NO_CONTENT)) {
                    d = GraphUtil.createErrorDocument(new StringBuffer().append(new Integer(responseCode).toString()).append(" ").append(con.getResponseMessage()).toString(),
                            message);
                }
            }
            if (d == null) {
                d = GraphUtil.createErrorDocument(message);
            }
        }
        return d;
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer();
        sb.append("<source>");
        sb.append("<sourceType>");
        sb.append("suffixUrl");
        sb.append("</sourceType>");
        sb.append("<sourceContent>");
        try {
            // If the suffix cannot be derived or encoded, the sourceContent element is left empty.
            sb.append(DomUtil.encodeXmlSafeString(ShowcaseUtil.getUrlSuffix(urlString)));
        } catch (Exception e) {
        }
        sb.append("</sourceContent>");
        sb.append("</source>");
        return sb.toString();
    }

    /**
     * Lets getDocument read the worker's document, connection and exception after the thread has
     * been joined.
     */
    private interface DocumentUrlConnectionExceptionRunnable extends Runnable {
        Document getDocument();

        HttpURLConnection getConnection();

        Exception getException();
    }
}
