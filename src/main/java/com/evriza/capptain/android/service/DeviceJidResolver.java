/*
 * Turns a device identifier into a full XMPP JID of the form deviceId@domain/packageName. The
 * domain comes from XmppDiscovery, fetched on one daemon worker thread, and up to ten results are
 * kept in a cache. All resolve calls for the same identifier share one lookup: their callbacks
 * wait in pendingCallbacks until the worker posts the result through mainHandler, which fills the
 * cache and invokes them in the order they were added. Only the main thread touches the maps, so
 * resolve is meant to be called there. shutdown stops the worker and drops both maps, and the next
 * resolve rebuilds them.
 */
package com.evriza.capptain.android.service;

import android.os.Handler;

import com.evriza.capptain.ResponseParseException;
import com.evriza.capptain.XmppDiscoInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DeviceJidResolver {
    
    private static final String WORKER_THREAD_NAME = "Device JID Resolver";
    
    /**
     * Receives the resolved JID on the main thread, either synchronously from resolve on a cache
     * hit or later from the posted result.
     */
    public interface Callback {
        void onResolved(String deviceJid);
    }
    
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, WORKER_THREAD_NAME);
            thread.setDaemon(true);
            return thread;
        }
        
    });
    
    final static Handler mainHandler = AppContext.getMainHandler();
    
    /**
     * The true flag keeps the map in access order, so each get or put moves the key to the end and
     * the first key is the least recently used.
     */
    static LinkedHashMap<String, String> jidCache = new LinkedHashMap<String, String>(16, 0.75f, true);
    
    /**
     * A key is added when its lookup starts and removed when the result or the failure reaches the
     * main thread; its list holds every callback waiting for that lookup.
     */
    static Map<String, List<Callback>> pendingCallbacks = new HashMap<String, List<Callback>>();
    
    public static void resolve(final String deviceId, final Callback callback) {
        // A null executor means shutdown ran earlier, so the worker and both maps are rebuilt
        // empty before use.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, WORKER_THREAD_NAME);
                    thread.setDaemon(true);
                    return thread;
                }
                
            });
            jidCache = new LinkedHashMap<String, String>(16, 0.75f, true);
            pendingCallbacks = new HashMap<String, List<Callback>>();
        }
        
        String jid = jidCache.get(deviceId);
        
        if (jid != null) {
            callback.onResolved(jid);
        } else {
            List<Callback> callbacks = pendingCallbacks.get(deviceId);
            // Only the first caller for an identifier queues a lookup; later callers just join the
            // same list.
            if (callbacks == null) {
                callbacks = new LinkedList<Callback>();
                pendingCallbacks.put(deviceId, callbacks);
                
                executor.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        // A failed lookup forgets its callbacks on the main thread, which alone uses the maps
                        final Runnable forget = new Runnable() {
                            
                            @Override
                            public void run() {
                                if (pendingCallbacks != null) {
                                    pendingCallbacks.remove(deviceId);
                                }
                            }
                            
                        };
                        // On either failure the waiting callbacks are never invoked, and a later
                        // resolve for the same identifier starts a new lookup.
                        try {
                            XmppDiscoInfo info = XmppDiscovery.fetchDiscoInfo(deviceId);
                            final String jid = deviceId + "@" + info.getString("domain") + "/"
                                    + AppContext.getContext().getPackageName();
                            mainHandler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // A null cache means shutdown ran while the lookup was in
                                    // flight, so the result and its callbacks are dropped.
                                    if (jidCache != null) {
                                        jidCache.put(deviceId, jid);
                                        // Keep at most 10 resolved JIDs, dropping the least recently used one
                                        if (jidCache.size() > 10) {
                                            // With eleven entries, the first key from the iterator
                                            // is the one least recently read or written, and
                                            // removing it through the iterator brings the size
                                            // back to ten.
                                            Iterator<String> iterator = jidCache.keySet().iterator();
                                            iterator.next();
                                            iterator.remove();
                                        }
                                        
                                        // Removing the list here means a resolve for this
                                        // identifier from now on hits the cache instead of joining
                                        // a finished lookup.
                                        for (Callback callback : pendingCallbacks.remove(deviceId)) {
                                            callback.onResolved(jid);
                                        }
                                    }
                                }
                                
                            });
                        } catch (XmppDiscovery.XmppDiscoException e) {
                            // Too bad.
                            mainHandler.post(forget);
                        } catch (ResponseParseException e) {
                            // Too bad.
                            mainHandler.post(forget);
                        }
                    }
                    
                });
            }
            
            // Adding after the task is queued still works, because the result is delivered on the
            // main thread, which cannot run it until this call returns.
            callbacks.add(callback);
        }
    }
    
    /**
     * Interrupts the worker and nulls the maps; results posted afterwards see the null maps and
     * are ignored.
     */
    public static void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
            jidCache = null;
            pendingCallbacks = null;
        }
    }
    
}
