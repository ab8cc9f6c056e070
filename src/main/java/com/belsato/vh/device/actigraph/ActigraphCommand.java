/*
 * Lists the commands sent to an actigraph device, each holding a fixed payload byte array; INIT is
 * the only one whose payload is not empty.
 */
package com.belsato.vh.device.actigraph;

enum ActigraphCommand {

    GET_FW_VERSION(new byte[]{}),
    GET_BATTERY_VOLTAGE(new byte[]{}),
    GET_TARGET_START_TIME(new byte[]{}),
    GET_UTC_OFFSET(new byte[]{}),
    GET_SAMPLE_RATE(new byte[]{}),
    
    GET_ACTUAL_STOP_TIME(new byte[]{}),
    GET_BATTERY_STATE(new byte[]{}),
    GET_DEVICE_STATE(new byte[]{}),
    GET_ERROR_STATE(new byte[]{}),
    GET_REASON_FOR_HALT(new byte[]{}),
    GET_UNEXPECTED_RESETS(new byte[]{}),
    GET_WATCHDOG_RESETS(new byte[]{}),
    GET_HARDFAULT_RESETS(new byte[]{}),
    GET_TIME_OF_DAY(new byte[]{}),
    GET_DAILY_STEP_TOTAL(new byte[]{}),
    GET_DAILY_CALORIE_TOTAL(new byte[]{}),
    GET_EPOCH_BLOCK_COUNT(new byte[]{}),
    GET_FEATURE_CAPABILITIES(new byte[]{}),
    
    READ_EPOCH_BLOCK(new byte[]{}),

    /**
     * INIT carries two payload bytes, while every other constant is built with an empty array.
     */
    INIT(new byte[]{0x01, 0x01}),
    
    PUT_TIME_OF_DAY(new byte[]{}),
    PUT_UTC_OFFSET(new byte[]{}),
    PUT_TARGET_STOP_TIME(new byte[]{});
    
   
    private byte[] payload;
    
    private ActigraphCommand(byte[] payload) {
        this.payload = payload;
    }
    
    /**
     * Returns the enum's own array rather than a copy, so writing into it changes the payload
     * every later caller of that constant sees.
     */
    public final byte[] getPayload() {
        return payload;
    }

}
