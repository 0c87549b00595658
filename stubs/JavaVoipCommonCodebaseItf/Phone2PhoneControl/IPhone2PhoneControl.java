// Stand-in for the VoIP engine's call-back (phone-to-phone) callbacks and types (the maker's native library).
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

public interface IPhone2PhoneControl {
    enum EndCause {
        Normal, NoAnswer, Busy, InvalidNumber, ServiceNotAllowdForThisLabel, ExternalProtocolCause, SystemFailure, Unknown, NotFound, BalanceTooLow;

        public int getId() {
            return ordinal();
        }
    }

    enum EndLocation {
        ASide, BSide;

        public int getId() {
            return ordinal();
        }
    }

    enum PartyState {
        Idle, Ringing, Connected, Released;

        public int getId() {
            return ordinal();
        }
    }

    class ChargeInfo {
        public long SetupCharge;
        public long Tariff;
        public int Interval;
    }

    class SideInfo {
        public String Nr;
        public PartyState State = PartyState.Idle;
        public int ConnectedSecs;
        public ChargeInfo Charge;

        public SideInfo(String nr) {
            Nr = nr;
        }
    }

    class CallInformation {
        public SideInfo ASideInfo;
        public SideInfo BSideInfo;

        public CallInformation(String aNumber, String bNumber) {
            ASideInfo = new SideInfo(aNumber);
            BSideInfo = new SideInfo(bNumber);
        }
    }

    void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause endCause, EndLocation endLocation);

    void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation information);
}
