/*
 * Persistence that keeps nothing: persist and delete do nothing and throw nothing, and both reads
 * return null.
 */
package com.mivazo.showcase.applet.persitance;

import java.util.Date;
import java.util.Set;

/**
 * Empty implementation for persisting
 */
public class PersistanceManagerEmptyImpl implements PersistanceManager {

    /**
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#persist(java.lang.String, java.lang.String, java.util.Date)
     */
    public void persist(String key, String value, Date expirationDate) {
    }

    /**
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#retrieve(java.lang.String)
     */
    public String retrieve(String key) {
        // Null rather than an empty string, so callers must check before using the value.
        return null;
    }

    /**
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#getKeys()
     */
    public Set<String> getKeys() {
        // Null rather than an empty set, so iterating the result without a check throws
        // NullPointerException.
        return null;
    }

    /**
     * @see com.mivazo.showcase.applet.persitance.PersistanceManager#delete(java.lang.String)
     */
    public void delete(String key) {
    }

}
