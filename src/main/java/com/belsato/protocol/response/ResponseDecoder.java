/*
 * Routes each parsed frame to one callback of the current ResponseHandler, chosen by its command
 * type and id. A static table, filled once when the class loads, maps a 16-bit key (type in the
 * high byte, id in the low byte) to a DecodeAction. dispatch builds the same key from
 * Frame.hashCode and falls back to onFrame for pairs with no entry. The listener is fetched from
 * the provider on each dispatch, so it may change between frames.
 */
package com.belsato.protocol.response;

import android.util.Log;

import com.belsato.protocol.Frame;

import java.util.HashMap;

/**
 * Class decodes response frames received from Zigbee chip
 *
 */
public final class ResponseDecoder {
    /**
     * Keyed by the integer from DecoderKey.hashCode and shared by all decoder instances;
     * registering the same type and id pair again replaces the earlier action.
     */
    private static HashMap<Integer, DecoderKey> decoders =
            new HashMap<>();

    private final ListenerProvider provider;

    static final class DecoderKey {
        private DecodeAction decoder;
        private byte cmdType;
        private byte cmdId;

        DecoderKey(final int commandType, final int commandId, final DecodeAction action) {
            this.cmdType = (byte)commandType;
            this.cmdId = (byte)commandId;
            this.decoder = action;
        }

        @Override
        public final boolean equals(final Object object) {
            if (object instanceof DecoderKey) {
                final DecoderKey other = (DecoderKey) object;
                return this.cmdType == other.cmdType && this.cmdId == other.cmdId;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // The masks undo sign extension of the byte fields: type 0x44 and id 0x81 (stored as
            // -127) give 0x4400 | 0x81 = 0x4481. Frame.hashCode packs its header the same way,
            // which is what lets dispatch find the entry.
            return ((0xFF00 & (cmdType << 8)) | (0xFF & (cmdId)));
        }

        final DecodeAction getDecoder() {
            return this.decoder;
        }
    }

    static {
        register(0x44, 0x80, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onByteResponse(new ByteResponse(frame));
            }
        });
        // Frames 0x64 0x01 and 0x48 0x80 are consumed without any callback, so they never reach
        // onFrame.
        register(0x64, 0x01, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
            }
        });
        register(0x44, 0x81, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onStatusResponse(new StatusResponse(frame));
            }
        });
        register(0x64, 0x00, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onReady();
            }
        });
        register(0x48, 0x80, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                // Decode nothing and ignore
            }
        });
        register(0x61, 0x08, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onAuxResponse(new AuxResponse(frame));
            }
        });
        register(0x61, 0x09, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onClose();
            }
        });
        register(0x41, 0x80, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onAck();
            }
        });
        register(0x66, 0x00, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onError();
            }
        });
        register(0x67, 0x41, new DecodeAction() {
            @Override
            public void decode(final ResponseHandler handler, final Frame frame) {
                handler.onIdResponse(new IdResponse(frame));
            }
        });
    }

    private static void register(final int commandType, final int commandId,
            final DecodeAction action) {
        final DecoderKey key = new DecoderKey(commandType, commandId, action);

        // The map key is the packed integer rather than the DecoderKey itself, so dispatch can
        // look up a frame without building a key object.
        decoders.put(Integer.valueOf(key.hashCode()), key);
        Log.i("MT_DEC", String.format("Response Decoder for 0x%04x was added",
                Integer.valueOf(key.hashCode())));
    }

    /**
     * ResponseDecoder constructor
     * @param listenerProvider provider should be able to return current listener
     */
    public ResponseDecoder(final ListenerProvider listenerProvider) {
        this.provider = listenerProvider;
    }

    /**
     * Passes frame to proper decoder so it can be decoded
     * @param frame instance of frame
     */
    public final void dispatch(final Frame frame) {
        // A miss here means the pair was never registered.
        final DecoderKey decoder = decoders.get(Integer.valueOf(frame.hashCode()));

        if (decoder != null) {
            decoder.getDecoder().decode(this.provider.getCurrentListener(), frame);
        } else {
            // Unregistered pairs go to onFrame with the raw frame, which is not wrapped in a
            // response subclass.
            this.provider.getCurrentListener().onFrame(frame);
        }
    }

}
