// Stand-in for the VoIP engine's test server settings (the maker's native library); stored and read back, nothing is dialled.
package JavaVoipCommonCodebaseItf.Connections;

public class Connections {
    /** What every test endpoint holds. */
    public static class TestServer {
        public final boolean use_custom_settings;
        public final String address;
        public final boolean overrule_address;

        TestServer(boolean useCustomSettings, String address, boolean overruleAddress) {
            this.use_custom_settings = useCustomSettings;
            this.address = address;
            this.overrule_address = overruleAddress;
        }
    }

    public static class TestServiceProcessor extends TestServer {
        public TestServiceProcessor(boolean useCustomSettings, String address, boolean overruleAddress) {
            super(useCustomSettings, address, overruleAddress);
        }
    }

    public static class TestVoipGateway extends TestServer {
        public TestVoipGateway(boolean useCustomSettings, String address, boolean overruleAddress) {
            super(useCustomSettings, address, overruleAddress);
        }
    }

    public static class TestConnectionServer extends TestServer {
        public final int port;
        public final boolean overrule_port;
        public final String vtpProxy;
        public final boolean overrule_vtpProxy;
        public final boolean ssl;
        public final boolean vtp;
        public final boolean overrule_ssl_vtp;

        public TestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
                                    String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
            super(useCustomSettings, address, overruleAddress);
            this.port = port;
            this.overrule_port = overrulePort;
            this.vtpProxy = vtpProxy;
            this.overrule_vtpProxy = overruleVtpProxy;
            this.ssl = ssl;
            this.vtp = vtp;
            this.overrule_ssl_vtp = overruleSslVtp;
        }
    }

    private static final Connections instance = new Connections();
    private TestConnectionServer connectionServer = new TestConnectionServer(false, "", false, 0, false, "", false, false, false, false);
    private TestServiceProcessor serviceProcessor = new TestServiceProcessor(false, "", false);
    private TestVoipGateway voipGateway = new TestVoipGateway(false, "", false);

    public static Connections getInstance() {
        return instance;
    }

    public TestConnectionServer GetTestConnectionServer() {
        return connectionServer;
    }

    public TestServiceProcessor GetTestServiceProcessor() {
        return serviceProcessor;
    }

    public TestVoipGateway GetTestVoipGateway() {
        return voipGateway;
    }

    public void SetTestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
                                        String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
        connectionServer = new TestConnectionServer(useCustomSettings, address, overruleAddress, port, overrulePort, vtpProxy, overruleVtpProxy, ssl, vtp, overruleSslVtp);
    }

    public void SetTestServiceProcessor(boolean useCustomSettings, String address, boolean overruleAddress) {
        serviceProcessor = new TestServiceProcessor(useCustomSettings, address, overruleAddress);
    }

    public void SetTestVoipGateway(boolean useCustomSettings, String address, boolean overruleAddress) {
        voipGateway = new TestVoipGateway(useCustomSettings, address, overruleAddress);
    }
}
