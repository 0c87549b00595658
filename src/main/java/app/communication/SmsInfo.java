/*
 * Four public counters, all 0 until filled from engine reports.
 */
package app.communication;

/** SMS counts for one number, as the engine reports them. */
public class SmsInfo {
    public int sent;
    public int received;
    public int failed;
    public int pending;
}
