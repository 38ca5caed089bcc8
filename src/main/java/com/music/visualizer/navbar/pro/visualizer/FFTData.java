/*
 * Wraps one block of FFT bytes that renderers read as real/imaginary pairs.
 */
package com.music.visualizer.navbar.pro.visualizer;

public class FFTData {

    public byte[] bytes;

    public FFTData(byte[] bytes) {
        this.bytes = bytes;
    }

}
