// Stand-in for the VoIP engine's media layer (the maker's native library): the codecs it offers, with their standard parameters.
package JavaVoipCommonCodebaseItf.Media;

import java.util.ArrayList;
import java.util.Arrays;

public class Media {
    public enum Codec { PCMU, PCMA, G729, OPUS }

    public static class TCodec {
        private final String description;
        private final Codec codec;
        private final int dataRate;
        private final int frameTime;
        private final int sampleRate;

        public TCodec(String description, Codec codec, int dataRate, int frameTime, int sampleRate) {
            this.description = description;
            this.codec = codec;
            this.dataRate = dataRate;
            this.frameTime = frameTime;
            this.sampleRate = sampleRate;
        }

        public String getDescription() {
            return description;
        }

        public Codec getCodec() {
            return codec;
        }

        /** Bits per second. */
        public int getDataRate() {
            return dataRate;
        }

        /** Milliseconds per frame. */
        public int getFrameTime() {
            return frameTime;
        }

        /** Samples per second. */
        public int getSampleRate() {
            return sampleRate;
        }
    }

    private static final Media instance = new Media();

    public static Media getInstance() {
        return instance;
    }

    public ArrayList<TCodec> GetSupportedCodecs() {
        return new ArrayList<>(Arrays.asList(
                new TCodec("G.711 u-law (PCMU) 64 kbit/s", Codec.PCMU, 64000, 20, 8000),
                new TCodec("G.711 A-law (PCMA) 64 kbit/s", Codec.PCMA, 64000, 20, 8000),
                new TCodec("G.729 8 kbit/s", Codec.G729, 8000, 20, 8000),
                new TCodec("Opus 24 kbit/s", Codec.OPUS, 24000, 20, 48000)));
    }
}
