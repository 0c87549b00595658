// Stand-in for the VoIP engine's configuration types (the maker's native library).
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

import java.util.UUID;

public interface IConfigurationStorage {
    enum ApplicationType { Callmi, WebCallDirect }

    /** A number unique to each instance. */
    class CUniqueNr {
        public String sNumber = UUID.randomUUID().toString();
    }
}
