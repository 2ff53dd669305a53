/*
 * Implements the persistence contract by forwarding every call, unchanged, to a static
 * JavaScriptManager method, so the class holds no state and any exception from those calls reaches
 * the caller.
 */
package com.mivazo.showcase.applet.persitance;

import com.mivazo.showcase.applet.JavaScriptManager;

import java.util.Date;
import java.util.Set;

/**
 * For persisting with cookies
 */
public class PersistanceManagerCookieImpl implements PersistanceManager {

    /*
     * (non-Javadoc)
     *
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#persist(java.lang.String, java.lang.String,
     * java.util.Date)
     */
    public void persist(String key, String value, Date expirationDate) throws Exception {
        // The expiration date is passed on here, while the file-based store ignores it, so expiry
        // only applies with this store.
        JavaScriptManager.setCookieInThread(key, value, expirationDate);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#retrieve(java.lang.String)
     */
    public String retrieve(String key) throws Exception {
        return JavaScriptManager.getReformedUnencodedCookie(key);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#getKeys()
     */
    public Set<String> getKeys() throws Exception {
        // The set comes straight from JavaScriptManager, so whether callers may change it depends
        // on that method.
        return JavaScriptManager.getCookieKeys();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#delete(java.lang.String)
     */
    public void delete(String key) throws Exception {
        JavaScriptManager.deleteCookie(key);

    }
}
