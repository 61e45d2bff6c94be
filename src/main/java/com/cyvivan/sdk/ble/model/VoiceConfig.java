package com.cyvivan.sdk.ble.model;

/**
 * The voice a command plays on the vehicle: the voice number and its volume, appended to the
 * command's frame.
 */
public class VoiceConfig {
    private final int voice;
    private final int volume;

    public VoiceConfig(int voice, int volume) {
        this.voice = voice;
        this.volume = volume;
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) voice, (byte) volume};
    }
}
