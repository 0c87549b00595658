/*
 * Wraps a bare number string; toString returns it unchanged, so the object can be used directly in
 * text.
 */
package calls;

/**
 * The phone number of a message's other party.
 */
public class PhoneAddress {
    public final String number;

    public PhoneAddress(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
