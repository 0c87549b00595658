// Stand-in for the VoIP engine's app-to-app session callbacks (the maker's native library): what its servers report about a session.
package JavaVoipCommonCodebaseItf.P2P;

public interface IP2P {
    enum SessionType {
        sessionTypeCall;

        public int getId() {
            return ordinal();
        }
    }

    enum CallResult { callResultBusy }

    enum SessionResult { Reject, Accepted, AcceptedOtherDevice, Missed }

    void IP2PIncommingSession(int iSystemReference, SessionType sessionType, String otherPartyNr, String otherPartyDisplayName, String sInformation);

    void IP2PSessionServerInformation(int iSystemReference, SessionType sessionType, String otherParty, String sInformation);

    void IP2PSessionAlerting(int iSystemReference, SessionType sessionType, String otherParty, String sInformation);

    void IP2PSessionAccepted(int iSystemReference, SessionType sessionType, String otherParty, String sInformation);

    void IP2PSessionError(int iSystemReference, SessionType sessionType, String otherParty, int iError, String sErrorString);

    void IP2PCallStatistics(SessionType sessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult);

    void IP2PEndSession(int iSystemReference, SessionType sessionType, String otherParty, SessionResult eSessionResult, String sInformation);
}
