package com.mivazo.showcase.applet.persitance;

import java.util.Date;
import java.util.Set;

/**
 * This is for handling the persisting of the XML cookies.
 */
public interface PersistanceManager {
    
    /**
     * Persists with this key, value and expiration date
     */
    public void persist(String key, String value, Date expirationDate) throws Exception;
    
    /**
     * Retrieve the value for a given key
     */
    public String retrieve(String key) throws Exception;
    
    /**
     * Retrieve the keys
     */
    public Set<String> getKeys() throws Exception;
    
    /**
     * Delete based on a key
     */
    public void delete(String key) throws Exception;
    
}
