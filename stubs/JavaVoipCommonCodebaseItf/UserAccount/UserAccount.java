// Stand-in for the VoIP engine's sign-in service (the maker's native library and its servers); accepts any non-empty name and password.
package JavaVoipCommonCodebaseItf.UserAccount;

import java.util.Currency;
import java.util.Locale;

public class UserAccount {
    private static final UserAccount instance = new UserAccount();
    private IUserAccount.UserState userState = IUserAccount.UserState.LoggedOff;
    private String userName = "";

    public static UserAccount getInstance() {
        return instance;
    }

    public int LogOn(String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return 1;
        }
        userName = user;
        userState = IUserAccount.UserState.LoggedOn;
        return 0;
    }

    public void LogOff() {
        userName = "";
        userState = IUserAccount.UserState.LoggedOff;
    }

    public IUserAccount.UserState GetUserState() {
        return userState;
    }

    public String GetUserName() {
        return userName;
    }

    /** The ISO 4217 code of the phone's locale country, "" when the locale names no country with a currency. */
    public String GetCurrency() {
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            return currency != null ? currency.getCurrencyCode() : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
