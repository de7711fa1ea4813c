package com.idevicesinc.sweetblue.utils;

/**
 * Replacement for SweetBlue's FutureData (the library is not served here): bytes that a write
 * asks for only when it is sent.
 */
public interface FutureData {
    byte[] getData();
}
