/*
 * Lets a class add handlers without access to registering the receiver.
 */
package shared.MobileVoip;

/**
 * Where a class subscribes handlers to broadcast actions.
 */
public interface BroadcastSubscription {
    void subscribe(String action, BroadcastCallbacks.BroadcastHandler handler);
}
