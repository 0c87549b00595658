// Stand-in for the VoIP engine's server error texts (the maker's native library): the server may replace the app's text for an error.
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

import java.util.HashMap;
import java.util.Map;

public class ErrorServerInfo {
    private static final ErrorServerInfo instance = new ErrorServerInfo();
    private final Map<String, String> serverTexts = new HashMap<>();

    public static ErrorServerInfo getInstance() {
        return instance;
    }

    /** Used by the server side: the text to show instead of the app's text; null goes back to the app's text. */
    public void SetErrorInfo(String appText, String serverText) {
        serverTexts.put(appText, serverText);
    }

    public String GetHeader(String text) {
        return serverText(text);
    }

    public String GetMediumText(String text) {
        return serverText(text);
    }

    private String serverText(String text) {
        String serverText = serverTexts.get(text);
        return serverText != null ? serverText : text;
    }
}
