// Stand-in for the VoIP engine's local access callbacks (the maker's native library): the server's answer to a local number request.
package JavaVoipCommonCodebaseItf.LocalAccess;

public interface ILocalAccess {
    enum ELocalAccessResult {
        AllGeoNumbersInUseForThisSource, GeoCallServerNotAvailable, GeoCallServerRespTimeout, LoginFailed, QueryServerTimeout,
        Unspecified, DecodeError, DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType, NoQueryServerAvailable,
        Unknown, UnsupportedMessageType, LowBalance, MaxFreeCallsReached, MaxTariffReached, NotFree, Blocked, ConditionRed,
        DestinationNotSupported, GeoNumberNotRecognized, InvalidNumber, NoGeoNumberForThisArea, ServiceNotAllowdForThisLabel
    }

    void ILocalAccessResultOk(int systemRef, String numberToUse);

    void ILocalAccessResultError(int systemReference, ELocalAccessResult localAccessResult, String desciption);
}
