/*
 * Each constant carries a fixed integer, here Events with 0, for passing in a Bundle.
 */
package solredor.MobileVoip.enums;

/**
 * The list an event list screen shows; m_iValue travels in the screen's "ListType" argument.
 */
public enum EventListType {
    Events(0);

    public final int m_iValue;

    EventListType(int value) {
        m_iValue = value;
    }
}
