package app.event;

/**
 * Simple event listener interface for handling application events.
 */
public interface EventListener {
    
    /**
     * Handle an event.
     * @param eventCode The event code to handle
     * @param data Optional data associated with the event
     */
    public boolean handleEvent(int eventCode, Object data);
}
