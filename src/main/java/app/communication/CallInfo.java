/*
 * Declares what the app's call side offers on top of the engine's callback interfaces, plus three
 * state enums that carry explicit numbers. CallState maps both ways through getValue and
 * fromValue; the other two enums only give their number.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;

/**
 * The call side of the app: the engine callbacks plus the calls the application makes on it.
 * The enum values travel in broadcasts, so they must stay the same.
 */
public interface CallInfo extends ICallControl, IP2P, IPhone2PhoneControl, ISms, ILocalAccess {

    void resetP2PState();

    void abortAllCalls();

    void setCallInfo(String phoneNumber, String contactName);

    void setBusy(boolean isBusy);

    enum CallState {
        /**
         * Each constant has its own number instead of relying on its ordinal, so reordering the
         * list leaves the sent values unchanged.
         */
        Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);

        private final int value;

        CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the five constants: 3 gives Connected, while a number with no
         * constant, such as 7, throws IllegalArgumentException instead of returning null.
         */
        public static CallState fromValue(int value) {
            for (CallState state : values()) {
                if (state.value == value)
                    return state;
            }
            throw new IllegalArgumentException("Unknown call state " + value);
        }
    }

    enum CallDirection {
        None(0), VoIPOut(1), P2PIncoming(2);

        private final int value;

        CallDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum P2PState {
        /**
         * A new constant needs a number none of these uses, since values, not positions, identify
         * the state.
         */
        idle(0), dialing(1), wakingupdevice(2), ringing(3), connected(4), incomming(5);

        private final int value;

        P2PState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A simulated UDP outage: the delay after dialing and how long it lasts, in milliseconds. */
    interface DisruptionSettings {
        int getDisruptionInterval();

        int getRecoveryInterval();
    }
}
