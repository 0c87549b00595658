// Stand-in for the VoIP engine's inbox message (the maker's native library and its servers).
package JavaVoipCommonCodebaseItf.Notibox;

public class NotiboxMessage {
    public final long created;
    public final int id;
    public final String title;
    public final long statusChanged;
    public final int status;
    public final String text;

    public NotiboxMessage(long created, int id, String title, long statusChanged, int status, String text) {
        this.created = created;
        this.id = id;
        this.title = title;
        this.statusChanged = statusChanged;
        this.status = status;
        this.text = text;
    }
}
