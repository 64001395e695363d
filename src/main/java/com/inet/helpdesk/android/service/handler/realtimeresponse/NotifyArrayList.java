/*
 * Stands in for a list while it is being filled: each add passes the element straight to a
 * listener and only counts it, so no element is stored and size reports the number of adds. The
 * listener comes from a per-thread slot read once in the constructor.
 */
package com.inet.helpdesk.android.service.handler.realtimeresponse;

import java.util.ArrayList;

/**
 * Delegates all add-calls into a ListChangeListener.
 */
public class NotifyArrayList<T> extends ArrayList<T> {
    
    public interface ListChangeListener<V> {
        public void notifyNewDataset(V value);
    }
    
    private static final long serialVersionUID = 1L;
    private int size = 0;
    
    /**
     * Not cleared when read, so every list built later on the same thread gets this listener until
     * it is set again.
     */
    private static final ThreadLocal<ListChangeListener<?>> PENDING_LISTENERS = new ThreadLocal<ListChangeListener<?>>();
    private ListChangeListener<T> listener;
    
    public static void setListenerForCurrentThread(ListChangeListener<?> listener){
        NotifyArrayList.PENDING_LISTENERS.set(listener);
    }
    
    @SuppressWarnings("unchecked")
    public NotifyArrayList(){
        // setListenerForCurrentThread must run on this thread first, or listener stays null and
        // each add fails.
        this.listener = (ListChangeListener<T>) NotifyArrayList.PENDING_LISTENERS.get();
    }
    
    /* (non-Javadoc)
     * 
     * @see java.util.ArrayList#add(int, java.lang.Object) */
    @Override
    public void add(int index, T object) {
        // The index is ignored; the element goes only to the listener.
        listener.notifyNewDataset(object);
        ++size;
    }
    
    /* (non-Javadoc)
     * 
     * @see java.util.ArrayList#add(java.lang.Object) */
    @Override
    public boolean add(T object) {
        listener.notifyNewDataset(object);
        ++size;
        return true;
    }
    
    /* (non-Javadoc)
     * 
     * @see java.util.ArrayList#size() */
    @Override
    public int size() {
        return size;
    }
    
}
