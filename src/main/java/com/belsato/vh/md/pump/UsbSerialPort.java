/*
 * Wraps a USB device connection as a serial link on top of UsbTransport. claim() takes the
 * device's first interface, stores its bulk endpoints in the inherited inEndpoint and outEndpoint
 * fields, and sends three vendor control requests. After that, write and read go through the
 * inherited writeBytes and readStream. close2 sends one more control request and closes the
 * connection. A failed claim or any close2 leaves the connection field null, so the object cannot
 * be used again.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.belsato.vh.utility.Logger;

import java.io.IOException;

public class UsbSerialPort extends UsbTransport
{
  private final String TAG = UsbSerialPort.class.getSimpleName();
  private UsbDevice device;

  public UsbSerialPort(UsbDeviceConnection connection, UsbDevice device)
  {
    super(connection);
    this.usbConnection = connection;
    this.device = device;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public final boolean claim() throws IOException
  {
    boolean result = false;

    UsbInterface usbInterface = device.getInterface(0);
    if (usbConnection != null && usbConnection.claimInterface(usbInterface, true))
    {
      try
      {
        // Each bulk endpoint is sorted by direction. If the interface has several endpoints of one
        // direction, the last one wins, and non-bulk endpoints are ignored.
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i)
        {
          UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
          if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
          {
            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
            {
              inEndpoint = usbEndpoint;
            }
            else
            {
              outEndpoint = usbEndpoint;
            }
          }
        }

        // The && chain stops at the first request that does not return 0, so a failed step skips
        // the rest and claim returns false.
        result = controlRequest(0, 1) == 0 &&
            controlRequest(7, 0x0303) == 0 &&
            controlRequest(1, 0x60) == 0;
      }
      finally
      {
        // This also runs when an exception escapes, because result is still false then, so the
        // interface is released and the port is left unusable.
        if (!result)
        {
          usbConnection.releaseInterface(usbInterface);
          usbConnection = null;
        }
      }
    }

    return result;
  }

  public final int write(byte[] src) throws IOException
  {
    return writeBytes(src);
  }

  public final byte[] read() throws IOException
  {
    return readStream(100, 1000);
  }

  public final void close2() throws IOException
  {
    if (usbConnection == null)
    {
      throw new IOException("Already closed");
    }
    try
    {
      // Its result is ignored. The finally block nulls the connection even if close fails, so a
      // second close2 always throws.
      controlRequest(0, 0);
      usbConnection.close();
    }
    finally
    {
      usbConnection = null;
    }
  }

  public final void setBaudRate() throws IOException
  {
    int result = controlRequest(0x1e, 0);
    Logger.d(TAG, "setBaudRate " + result);
    // controlTransfer returns a negative value on failure, so only negative results count as
    // errors.
    if (result < 0)
    {
      throw new IOException("Failed to Set Baud Rate");
    }
  }

  private static final int REQTYPE_HOST_TO_DEVICE = 0x00 << 7;

  private static final int REQTYPE_VENDOR = 0x02 << 5;

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private int controlRequest(int request, int value)
  {
    // Together these make 0x40: bit 7 is clear for host-to-device, 0x02 sits in bits 5-6 for a
    // vendor request, and the recipient bits are 0 for the device.
    final int requestType = REQTYPE_HOST_TO_DEVICE |
        REQTYPE_VENDOR;

    int result = usbConnection.controlTransfer(
      requestType, request, value,
      0, null, 0, 1000);


    Logger.d(TAG, "requestType " + Integer.toHexString(requestType) + " request" +
        Integer.toHexString(request) + " value " +
        Integer.toHexString(value) + " result=" + result);

    return result;
  }
}
