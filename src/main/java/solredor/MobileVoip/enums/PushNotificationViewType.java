/*
 * Maps the integer ViewType carried by a push notification onto a named screen, with Unknown as
 * the catch-all for 0 and for any number outside 0..12.
 */
package solredor.MobileVoip.enums;

/**
 * The screen a push notification asks to open (its "ViewType" extra, an int).
 */
public enum PushNotificationViewType {
    Unknown(0),
    Notibox(1),
    Feedback(2),
    Register(3),
    TopUp(4),
    CallerId(5),
    Diagnose(6),
    BuyCredit(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    Login(11),
    Url(12);

    private final int value;

    PushNotificationViewType(int value) {
        this.value = value;
    }

    /** A value that names no view type gives Unknown. */
    public static PushNotificationViewType fromInt(int value) {
        // This is a linear scan over values(). For example, fromInt(4) returns TopUp, while
        // fromInt(13) or fromInt(-1) falls through to Unknown.
        for (PushNotificationViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
