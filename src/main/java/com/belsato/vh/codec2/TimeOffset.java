package com.belsato.vh.codec2;

/**
 * Holds a time value together with an offset.
 */
public final class TimeOffset {
    /**
     * Both fields are boxed and stay null until their setters are called, and toString then prints
     * "null" for them.
     */
    private Long time;
    private Integer offset;

    /**
     * @return the currently set time
     */
    public Long getTime() {
        return time;
    }

    /**
     * Sets the time
     * @param time the time value
     */
    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * @return the currently set offset
     */
    public Integer getOffset() {
        return offset;
    }

    /**
     * Sets the offset
     * @param offset the offset value
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "TimeOffset{" +
                "time=" + time +
                ", offset=" + offset +
                '}';
    }
}
