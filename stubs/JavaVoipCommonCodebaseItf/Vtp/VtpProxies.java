// Stand-in for the VoIP engine's tunnel proxy list (the maker's native library); what the server pushes is stored, nothing connects.
package JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VtpProxies {
    private static final VtpProxies instance = new VtpProxies();
    private final List<Proxy> proxies = new ArrayList<>();
    private final List<Dns> wellKnownHosts = new ArrayList<>();
    private List<Setting> clientSettings = new ArrayList<>();

    public static VtpProxies getInstance() {
        return instance;
    }

    public void AddProxies(Proxy[] added) {
        proxies.addAll(Arrays.asList(added));
    }

    public void AddWellKnownHosts(Dns[] added) {
        wellKnownHosts.addAll(Arrays.asList(added));
    }

    public void SetClientSettings(Setting[] settings) {
        clientSettings = new ArrayList<>(Arrays.asList(settings));
    }

    public List<Proxy> GetProxies() {
        return proxies;
    }
}
