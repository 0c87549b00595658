// Stand-in for the VoIP engine's client setting (the maker's native library), as a push message carries it.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Setting implements Parcelable {
    public final String name;
    public final String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(value);
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in.readString(), in.readString());
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };
}
