/*
 * Application-wide settings: default graph file names, date and time patterns, a persistence
 * prefix, feature flags and version strings. It also holds shared mutable state. RUNNABLES
 * collects the loops of update threads that stop on interruption, and JDIALOG_SET is a
 * synchronized set of dialogs. BASE_URL is not final; UpdateObserverManager prefixes each new
 * observer key with it, so a change affects only observers created afterwards.
 */
package com.mivazo.showcase.applet.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;

public class Constants {
	//private constructor
	private Constants(){}
	
	public static final String DEFAULT_PIE_GRAPHS_FILE_NAME = "PieDefaultGraphs.xml";
	public static final String DEFAULT_TIME_SERIES_GRAPHS_FILE_NAME = "TimeSeriesDefaultGraphs.xml";
	public static final String DEFAULT_SERIES_GRAPHS_FILE_NAME = "SeriesDefaultGraphs.xml";
        
        public static final String JFRAME_BRANDING = "Sample Vendor - ESALPS";
	
	public static final String TIME_FORMAT = "HH:mm";

  	public static final String DATE_FORMAT = "yy/MM/dd";

	/**
	 * Yields the pattern 'yy/MM/dd HH:mm', which DateUtil uses to parse and format.
	 */
	public static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

	// A mutually accepted prefix for verifying the uniqueness of data for
	// persistence
	public static final String PERSISTANCE_PREFIX = "sc_";

	
	public static final String APPLET_VERSION="1.0.0.beta-brA-0";
	
	
    public static final boolean DEBUG  = true;
	
	
	public static final boolean PUBLISH = true;
    
    public static final boolean USE_JAVASCRIPT = true;
	
	public static final boolean USE_LOCAL_MENU_XML = false;
	
	public static final boolean USE_COOKIE_FOR_PERSITENCE = true;
	
    public static final String DATE_TIME_KEY = "dayTime";
    
    /**
     * A Vector makes each add synchronized, because looping update threads add themselves here
     * from their own threads when interrupted.
     */
    public static final List<Runnable> RUNNABLES = new Vector<Runnable>();
    
    /**
     * A synchronized set guards single calls; iterating over it still needs a lock on the set.
     */
    public static final Set<JDialog> JDIALOG_SET = Collections.synchronizedSet(new HashSet<JDialog>());
    
    // default url base
    public static String BASE_URL = "http://test.showcase.example/";
  
    public static String ESALPS_VERSION = "5.0";
    
}
