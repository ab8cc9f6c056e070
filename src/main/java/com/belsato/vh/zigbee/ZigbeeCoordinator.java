/*
 * Links the Zigbee module's UART to the per-device ZigbeeDevice threads through one Handler on the
 * thread that creates it. UART events and received bytes arrive as handler messages. Received
 * bytes are cut into frames and passed to a ResponseDecoder, which calls back into this object,
 * since this object is its own listener. A data indication is routed by source address to a
 * ZigbeeDevice, which is created and started on first contact. Devices post frames back as message
 * 21, and those leave as data requests with a rising transaction id. startUart begins the thread
 * that feeds the handler, and stopUart ends that thread and every device thread.
 */
package com.belsato.vh.zigbee;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.belsato.protocol.Frame;
import com.belsato.protocol.command.CommandFrame;
import com.belsato.protocol.response.AuxResponse;
import com.belsato.protocol.response.ByteResponse;
import com.belsato.protocol.response.IdResponse;
import com.belsato.protocol.response.ListenerProvider;
import com.belsato.protocol.response.ResponseDecoder;
import com.belsato.protocol.response.ResponseHandler;
import com.belsato.protocol.response.StatusResponse;
import com.belsato.vh.apdu.Apdu11073;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.MedicalDevice;
import com.lorriren.uartjni.UARTJni;

/**
 * The Zigbee coordinator on the SD/IO card. It owns the UART, sends the frames of its devices as
 * data requests, and decodes what the module sends back. Incoming data from a new source address
 * gets a ZigbeeDevice of the registered class, which then receives that source's APDUs.
 * Created on the ZigbeeController thread; its handler runs there.
 */
public final class ZigbeeCoordinator implements Handler.Callback, ListenerProvider, ResponseHandler {
    private static final String TAG = ZigbeeCoordinator.class.getSimpleName();

    private final ZigbeeService service;
    private final UARTJni uart = new UARTJni();
    private final Handler handler;
    /**
     * Built with this object as ListenerProvider, so every decoded frame calls back into the
     * handler methods below.
     */
    private final ResponseDecoder decoder = new ResponseDecoder(this);
    /** Devices by network (source) address. */
    private final SparseArray<ZigbeeDevice> devices = new SparseArray<ZigbeeDevice>();
    /**
     * Incremented once per data request, so the first request carries 0. Being a byte, it wraps
     * from 127 to -128.
     */
    private byte transactionId;

    public ZigbeeCoordinator(ZigbeeService service) {
        this.service = service;
        // Looper.myLooper() ties the handler to the constructing thread, which must already have a
        // Looper; handleMessage and the decoder callbacks then run on that thread.
        this.handler = new Handler(Looper.myLooper(), this);
    }

    public Handler getHandler() {
        return handler;
    }

    public void initUart(ZigbeeService zigbeeService) {
        if (!uart.initialize(zigbeeService, handler)) {
            ReflectiveLogger.error(TAG, "UART not ready");
        }
    }

    public void startUart() {
        if (!uart.startThread(handler)) {
            ReflectiveLogger.error(TAG, "UART thread not started");
        }
    }

    public void stopUart() {
        uart.stopThread();
        // Device threads are stopped and then forgotten, so the next indication from any source
        // builds a fresh device.
        for (int i = 0; i < devices.size(); i++) {
            devices.valueAt(i).stopThread();
        }
        devices.clear();
    }

    @Override
    public ResponseHandler getCurrentListener() {
        return this;
    }

    /**
     * what 21: a ZigbeeDevice frame to send; the others come from the UART thread (0 started,
     * 1 received bytes, -1 failed, 2 ended).
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 21:
                ZigbeeDevice.Frame frame = (ZigbeeDevice.Frame) msg.obj;
                // Sent with the same 8 and cluster 0x0614 that the registration frame in case 0
                // uses.
                uart.queueCommand(new CommandFrame(frame.address, frame.endpoint, (byte) 8, (short) 0x0614,
                        transactionId++, (byte) 0, (byte) 0, frame.payload).toBytes());
                return true;
            case 0:
                // register the endpoint for the 11073 cluster
                short[] clusters = { (short) 0x0614 };
                uart.queueCommand(new CommandFrame((byte) 8, (short) 0x0108, (short) 1, (byte) 1, (byte) 0,
                        clusters, clusters).toBytes());
                return true;
            case 1:
                Frame received = Frame.parse((byte[]) msg.obj);
                // Frame.parse keeps incomplete input between calls, and parse(null) returns the
                // next complete frame still buffered. Every frame in one read is therefore
                // dispatched before the loop stops at null.
                while (received != null) {
                    decoder.dispatch(received);
                    received = Frame.parse(null);
                }
                return true;
            case -1:
                ReflectiveLogger.error(TAG, "UART command failed " + msg.arg1);
                return true;
            case 2:
                ReflectiveLogger.info(TAG, "UART thread ended");
                return true;
        }
        // Returning false lets the Handler pass unknown codes to its own handleMessage.
        return false;
    }

    @Override
    public void onError() {
        ReflectiveLogger.error(TAG, "module error");
    }

    @Override
    public void onReady() {
        ReflectiveLogger.info(TAG, "module ready");
    }

    @Override
    public void onIdResponse(IdResponse rs) {
        ReflectiveLogger.info(TAG, "module id " + rs.getId());
    }

    /**
     * Incoming data: the source address and endpoint, and the device's framed APDU.
     */
    @Override
    public void onStatusResponse(StatusResponse rs) {
        ReflectiveLogger.debug(TAG, new IdMapper.DataIndication().toString());
        // The counter field holds the source address and byteA the endpoint. In the frame test,
        // data bytes 0x22 0x11 give source 4386 (0x1122) and endpoint 7.
        Short source = rs.getCounter();
        Byte endpoint = rs.getByteA();
        byte[] payload = rs.getPayload();
        // An indication missing a field, or with a payload under 5 bytes, is dropped before any
        // device lookup.
        if (source == null || endpoint == null || payload == null || payload.length < 5) {
            ReflectiveLogger.warn(TAG, "incomplete data indication");
            return;
        }
        // The Short is unboxed and widened to an int key, the same key the put below uses.
        ZigbeeDevice device = devices.get(source);
        if (device == null) {
            // Masking with 0xFFFF keeps negative shorts positive, so 0x1122 gives "1122" and -1
            // gives "FFFF".
            String address = String.format("%04X", source & 0xFFFF);
            MedicalDevice medicalDevice = ZigbeeService.getMedicalDevice(address);
            if (medicalDevice == null) {
                ReflectiveLogger.warn(TAG, "device is not registered " + address);
                return;
            }
            device = ZigbeeService.findZigbeeDevice(service, medicalDevice);
            if (device == null) {
                ReflectiveLogger.warn(TAG, "no zigbee adapter for " + address);
                return;
            }
            // The device is configured and started before it is stored. An unregistered address,
            // or one without an adapter, stores nothing, so each later indication from it repeats
            // the lookup.
            device.configure(this, source, address, endpoint);
            device.startThread();
            devices.put(source, device);
        }
        // Each APDU is posted to the device's own thread rather than handled here.
        device.postCommand(new Apdu11073(payload));
    }

    @Override
    public void onByteResponse(ByteResponse r) {
        ReflectiveLogger.debug(TAG, "data confirm " + r.getFirstByte());
    }

    @Override
    public void onAuxResponse(AuxResponse rs) {
        ReflectiveLogger.debug(TAG, "aux response");
    }

    @Override
    public void onClose() {
        ReflectiveLogger.info(TAG, "module closed the connection");
    }

    @Override
    public void onAck() {
        ReflectiveLogger.debug(TAG, "ack");
    }

    @Override
    public void onFrame(Frame r) {
        ReflectiveLogger.debug(TAG, new IdMapper.UnhandledMessage().toString());
    }
}
