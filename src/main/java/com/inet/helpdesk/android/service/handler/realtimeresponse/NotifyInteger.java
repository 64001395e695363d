/*
 * Integer holder that, when built from text through valueOf, reports the parsed value to a
 * listener registered for the current thread; the constructors set the value without notifying.
 */
package com.inet.helpdesk.android.service.handler.realtimeresponse;

/**
 * An integer object that informs a ValueChangeListener as soon as it is set
 */
public class NotifyInteger {

    public interface ValueChangeListener {
        
        public void notifyValueSet(int value);
        
    }
    
    private static final ThreadLocal<ValueChangeListener> PENDING_LISTENERS = new ThreadLocal<ValueChangeListener>();
    
    public static void setListenerForCurrentThread(ValueChangeListener listener){
        PENDING_LISTENERS.set(listener);
    }
    
    private int value;
    
    public NotifyInteger(){
        super();
    }
    
    public NotifyInteger(int value){
        super();
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public static NotifyInteger valueOf(String textValue){
        NotifyInteger integer = new NotifyInteger();
        integer.value = Integer.parseInt(textValue);
        // A listener must be set on this thread beforehand; non-numeric text fails in parseInt
        // before any notification.
        PENDING_LISTENERS.get().notifyValueSet(integer.value);
        return integer;
    }
}
