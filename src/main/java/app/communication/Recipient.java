/*
 * A mutable pair of number and display name; both can be changed after construction.
 */
package app.communication;

/** One addressee of an SMS. */
public class Recipient {
    public String phoneNumber;
    public String name;

    public Recipient(String phoneNumber, String name) {
        this.phoneNumber = phoneNumber;
        this.name = name;
    }
}
