package com.belsato.vh.apdu;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.md.novartis.NovartisContinuaAdapter;

/**
 * <p>
 * Passes received messages to the {@link OxpStateMachine} and delivers
 * callbacks on a notifier thread.
 * </p>
 */
public final class OxpManager {

    OxpListener callback;

    Handler handler;

    private OxpStateMachine stateMachine;

    NovartisContinuaAdapter adapter;
    
    /**
     * Constructor.
     * 
     * @param callback
     *            object that is notified of state changes and received data
     * @param adapter
     *            adapter that sends outgoing bytes
     */
    public OxpManager(OxpListener callback, NovartisContinuaAdapter adapter) {

        this.adapter = adapter;
        this.callback = callback;

        stateMachine = new OxpStateMachine(this);

        // set up the thread on which callbacks are delivered
        HandlerThread ht = new HandlerThread("OxpManager.Notifier",
                Process.THREAD_PRIORITY_FOREGROUND);
        ht.start();
        handler = new Handler(ht.getLooper());

        
    }
    
    
   
	public final void handleMessage(Message2 msg) throws Exception {

        if (msg instanceof ConnectStatus) {
            String connectStatus = ((ConnectStatus) msg).getStatus();
            
            if ("connected".equals(connectStatus)) {
                stateMachine.handleMessage(msg);
            }

        } else if (msg instanceof ConnectRequest) {

            ReflectiveLogger.debug("OxpManager", "recd 11073 connect");

        } else if (msg instanceof DisconnectApdu) {

            ReflectiveLogger.debug("OxpManager", "recd 11073 disconnect");

        } else if (msg instanceof Apdu11073) {
            // the state machine drives the handshake
            stateMachine.handleMessage(msg);
        } else {
            ReflectiveLogger.warn("OxpManager", "unsupported message received");
        }

    }

    public final void stop() {

        // stop the thread that announces callback events
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }

    }



}
