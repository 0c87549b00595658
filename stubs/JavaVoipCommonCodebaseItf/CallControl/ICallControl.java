// Stand-in for the VoIP engine's call control callbacks (the maker's native library): what its servers report about a VoIP call.
package JavaVoipCommonCodebaseItf.CallControl;

public interface ICallControl {
    void Connected(int iSystemReference);

    void Ringing(int iSystemReference);

    void End(int iSystemReference, int iEndCause, String sInfo);

    void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);

    void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void IChargeInfoFailed(int iSystemReference);
}
