package com.belsato.vh.device.actigraph;

/*
 * Operation types used to communicate with the device. Each type has an opcode, a reply length
 * and a request length.
 */
enum ActigraphOpType {

    GET((byte) 0x04, 8, 4),
    READ((byte) 0x06, 12, 12),
    PUT((byte) 0x05, 4, 4);
    
    private byte opcode;
    private int requestLength;
    private int replyLength;
    
    private ActigraphOpType(byte opcode, int replyLength, int requestLength) {
        this.opcode = opcode;
        this.replyLength = replyLength;
        this.requestLength = requestLength;
    }
    
    public final int getReplyLength() {
        return replyLength;
    }
    
    public final int getRequestLength() {
        return requestLength;
    }
    
    public final byte getOpcode() {
        return opcode;
    }
}
