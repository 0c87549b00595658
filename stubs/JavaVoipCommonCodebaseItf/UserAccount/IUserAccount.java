// Stand-in for the VoIP engine's account types (the maker's native library and its sign-in server).
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount {
    enum UserState { LoggedOff, LoggedOn }

    enum OutboxStatus {
        New, Opened;

        public int getId() {
            return ordinal();
        }
    }
}
