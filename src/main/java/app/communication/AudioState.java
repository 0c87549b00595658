/*
 * Plain holder with two public flags, both false until set.
 */
package app.communication;

/** Speaker and microphone state of the running call. */
public class AudioState {
    public boolean speakerOn;
    public boolean microphoneOn;
}
