package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory;
import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Uses key to store update observers in a synch read HashMap.
 * Provides some convience methods.
 */
public class UpdateObserverManager {
 
    
    
    //Map key&String to the UpdateObserver&UpdateObserver
    private static Map<String, UpdateObserver> keyObserverMap = Collections.synchronizedMap(new HashMap<String, UpdateObserver>());
    
    
    /**
     * Note UpdateObservers fire off UpdateEvents. These events have a copy
     * of the document at the time they were created. If the document is not
     * null, it is already syncronized. Multiple listeners could modify one
     * UpdateEvent doc obj and affect the notification data stored for other
     * updatelisteners. So when ever getUpdate is called a unique copy is 
     * returned.
     * <p>
     * Keeps the last update document in case a new updatelistener is added 
     * that wants data in the middle of an update.
     * 
     * @see com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory
     */
    private static abstract class AbstractUpdateObserver implements UpdateObserver{
        /**
         * Guarded both by its own lock and by this observer's lock: add, remove and isEmpty
         * synchronize on the observer, and update takes its snapshot under the same lock.
         */
        private Set<UpdateListener> updateListenerSet = Collections.synchronizedSet(new HashSet<UpdateListener>());
        
        
        /**
         * Lets the anonymous UpdateEvent below report the observer that created it.
         */
        private UpdateObserver thisUO = this;
       
        
        
        /**
         * Volatile because the looping thread sets it while requestUpdate reads it on other
         * threads.
         */
        private volatile UpdateEvent updateEvent;
        
        
        protected UpdateEvent getLastUpdateEvent() {return updateEvent;}
        protected void setLastUpdateEvent(UpdateEvent ue) {updateEvent=ue;}
        
        
        /**
         * Creates an update event using this observer and the given 
         * document factory
         * <p>
         * Lahzy creates document in stores it in the returned updateEvent.
         * 
         * @see com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory
         * @return Return a "Lahzy" document factory update event. 
         */
        protected UpdateEvent createNewUpdateEvent(DocumentFactory df) {
            // The document is fetched on the first getUpdate call, not when the event is made, so
            // an event no listener reads never reaches the factory. A failed fetch is kept as an
            // error document and not retried. A null result is not kept, so the next call asks the
            // factory again.
            return new UpdateEvent() {
                Document d = null;
                public Document getUpdate() {
                    if (d == null) {
                        try {
                            d = df.getDocument();
                        }
                        catch (Exception e) {
                            d = GraphUtil.createErrorDocument(ExceptionUtil.getFirstErrorString(e));
                            ExceptionUtil.logException(e);
                        }
                    }                    
                    // This is in case there is an exception or null is returned
                    if (d != null) {
                        // Deep copy on every call, so one listener editing its document cannot
                        // change what the others receive.
                        return (Document)d.cloneNode(true);    
                    }
                    return null;
                }
            
                public UpdateObserver getUpdateObserver() {return thisUO;}
                
                public DocumentFactory getDocumentFactory() {return df;}
            };
        }
        
        /**
         * With no listeners nothing is created and the last event is kept. Listeners run on the
         * calling thread, which for the looping observer is its polling thread.
         */
        protected void update(DocumentFactory df) {
            if (!updateListenerSet.isEmpty()) {
                UpdateEvent ue = createNewUpdateEvent(df);
                
                setLastUpdateEvent(ue);
                
                Object[] listeners = null;
                
                // Snapshot taken under the observer lock, so a listener may call remove during its
                // own update without disturbing the loop below.
                synchronized(this) {
                   listeners =
                    updateListenerSet.toArray();
                }
                
                for (int i=0;i<listeners.length;i++) {
                    ((UpdateListener)listeners[i]).update(ue);
                }
            }
        }
        
        public synchronized void add(UpdateListener ul) {
            updateListenerSet.add(ul);
        }
        
        public synchronized void remove(UpdateListener ul) {
            updateListenerSet.remove(ul);
        }
        
        public synchronized boolean isEmpty() {return updateListenerSet.isEmpty();}
   
        protected boolean contains(UpdateListener ul) {
            return updateListenerSet.contains(ul);
        }
      
        
    }
    
    /**
     * @see com.mivazo.showcase.applet.update.UpdateObserverManager.ThreadedLoopingUpdateObserver
     */
    private static abstract class AbstractThreadedUpdateObserver extends AbstractUpdateObserver {
        public abstract void startThread();
    }
    
    /**
     * An update observer that continuously loops on a delay (one minute by
     * default) and performs an update until there are no update listeners.
     * <p>
     * There is only one update observer of this kind allows remove and add for
     * each different document type and url.
     * <p>
     * @see com.mivazo.showcase.applet.update.UpdateObserver
     */
    private static class ThreadedLoopingUpdateObserver extends AbstractThreadedUpdateObserver {
        private DocumentFactory df;
        private long delay;
        private ThreadedLoopingUpdateObserver thisUO;
        
        /**
         * The first listener is added before startThread is called, so the loop's first emptiness
         * check finds it.
         */
        public  ThreadedLoopingUpdateObserver(DocumentFactory df, long delay, UpdateListener ul) {
            this.df = df;
            this.delay = delay;
            add(ul);
            thisUO = this;
        }
        
        /**
         * Requests an update from this update observer. Updates with the last
         * update event if available, otherwise with a newly created one.
         * 
         * @param ul the requesting UpdateListener.
         */
        public synchronized void requestUpdate(UpdateListener ul) {
            // Only registered listeners are served. A listener joining mid-cycle gets the last
            // event, which shares the already fetched document, instead of waiting up to one
            // delay. A new event is made only before the first loop pass.
            if (contains(ul)) {
                UpdateEvent ue = getLastUpdateEvent();
                
                if (ue == null) {
                    ue = createNewUpdateEvent(df);
                    setLastUpdateEvent(ue);
                }
                
                ul.update(ue);
            }
        }
        
        public void startThread() {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Each pass checks, then sleeps, then updates, so the first periodic update
                    // comes one delay after the thread starts.
                    while(true) {
                        //synch with location outside of this class
                        //check for any update observers
                        synchronized(UpdateObserverManager.class) {
                            // Holds the same class lock as manageUpdateObserver, so no listener
                            // can be added through the map between this emptiness check and the
                            // map removal.
                            if (isEmpty()) {
                                //tells UpdateObserverManager to remove this
                                // update observer
                                UpdateObserverManager.remove(thisUO);
                                return;
                            }
                        }
                        try {
                            
                            Thread.sleep(delay);
                            update(df);
                            
                        }
                        catch(InterruptedException ie) {
                            System.err.println("Following Interupted Exception expected on hibernation.");
                            ExceptionUtil.logException(ie);
                            // hibernate via the runable holding object so this
                            // loop can be resumed later; until then it ends here
                            Constants.RUNNABLES.add(this);
                            return;
                         }
                        catch(Exception e) {
                            // Any other failure is logged and polling goes on.
                            ExceptionUtil.logException(e);
                        }
                    }
                }
            });
            
            //get updates off the awt
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
        }
    }
    
    
    
    
    /**
     * Manages update observers using a key	
     * 
     * @param observerNode node holding the observer key and parameters
     * @param initialListener listener added to the requested update observer
     * @return update observer for requested key
     */
    public synchronized static UpdateObserver manageUpdateObserver(Node observerNode, UpdateListener initialListener) {
        // Static synchronized, so it holds the class lock that the polling loop also takes. One
        // observer exists per key. Delay is read only when the observer is created, so later nodes
        // with another delay share the first one's interval.
        UpdateObserver updateObserver = null;
        
        // Get the update observer key
        
        String key = DomUtil.getText(DomUtil.getDescendantNodeForName("key", observerNode));
        
        updateObserver = keyObserverMap.get(key);
        
        if (updateObserver == null) {
            // Default interval of 60000 ms, one minute. A delay that does not parse as a long
            // keeps it.
            long delay = 60000;
            
            // Use any other parameters passed in
            
            Map parameters = GraphUtil.getParameterMap(observerNode);
            
            if (parameters.containsKey("delay")) {
                try {
                    delay = Long.parseLong((String)parameters.get("delay"));
                }
                catch(Exception e) {
                    // keep going
                }
            }
            
            // The source URL is BASE_URL with the key appended, read once when the observer is
            // created.
            DocumentFactory df = new LazyUrlDocumentFactory(
                Constants.BASE_URL + key); 
            
            // The thread starts before the put, but its first check blocks on the class lock held
            // here, so it cannot remove the observer before it is in the map.
            updateObserver =
                new ThreadedLoopingUpdateObserver(df, delay, initialListener);
            
            (((AbstractThreadedUpdateObserver)updateObserver)).startThread();
            
            keyObserverMap.put(key, updateObserver);
            
        }
        else {
            (updateObserver).add(initialListener);
        }
        
        return updateObserver;
    }
    
    
    /**
     * Removes unobserved Update Observer
     */
    private synchronized  static void remove(UpdateObserver uo) {
        // The caller holds the class lock, which also orders iteration over the key set against
        // the polling loop. Entries are matched by identity.
        Set<String> keySet = keyObserverMap.keySet();
        
        //remove the observer from the map if possible
        for(String key: keySet) {
            if (keyObserverMap.get(key) == uo) {
                
                keyObserverMap.remove(key);
                // Stop right after removing: continuing the for-each over the changed key set
                // would throw ConcurrentModificationException.
                break;
            }
        }
    }
}
