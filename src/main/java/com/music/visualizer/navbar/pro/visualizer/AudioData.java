/*
 * Holds one captured block of audio sample bytes for renderers.
 */
package com.music.visualizer.navbar.pro.visualizer;

public class AudioData {

    public byte[] bytes;

    public AudioData(byte[] bytes) {
        this.bytes = bytes;
    }

}
