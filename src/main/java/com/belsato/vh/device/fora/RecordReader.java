/*
 * Contract for fetching one stored reading's raw bytes by memory index over given streams.
 */
package com.belsato.vh.device.fora;

import java.io.InputStream;
import java.io.OutputStream;

public interface RecordReader
{
  public abstract byte[] readReading(int memoryIndex, OutputStream os, InputStream is, int devMode);
}
