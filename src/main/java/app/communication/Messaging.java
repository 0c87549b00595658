/*
 * Holds one SMS record: address, time, text and direction are fixed when it is built, while status
 * and id change as the send goes on and the row is written.
 */
package app.communication;

import java.util.Date;

import calls.PhoneAddress;

/** The app's SMS records. */
public class Messaging {

    public static class SmsRecord {
        public enum Status { sendRequestSuccess, sendRequestFailed, sendResponseSuccess, sendResponseFailed }

        public enum Direction { outgoing }

        public final PhoneAddress address;
        public final Date date;
        public final String text;
        /**
         * Not final, so SimController.updateSms can store a new status under the same row id.
         */
        public Status status;
        public final Direction direction;
        /** Row id once SimController.addSms has stored the record, else -1. */
        public long id = -1;

        public SmsRecord(PhoneAddress address, Date date, String text, Status status, Direction direction) {
            this.address = address;
            this.date = date;
            this.text = text;
            this.status = status;
            this.direction = direction;
        }
    }
}
