// Stand-in for the VoIP engine's well-known host entry (the maker's native library), as a push message carries it.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Dns implements Parcelable {
    public final String hostName;
    public final String ipAddress;

    public Dns(String hostName, String ipAddress) {
        this.hostName = hostName;
        this.ipAddress = ipAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(hostName);
        out.writeString(ipAddress);
    }

    public static final Creator<Dns> CREATOR = new Creator<Dns>() {
        @Override
        public Dns createFromParcel(Parcel in) {
            return new Dns(in.readString(), in.readString());
        }

        @Override
        public Dns[] newArray(int size) {
            return new Dns[size];
        }
    };
}
