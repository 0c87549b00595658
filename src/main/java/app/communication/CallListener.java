package app.communication;

/**
 * Listener slot of AppCommunicationControl (its field stays unset: no caller registers one).
 */
public interface CallListener {
}
