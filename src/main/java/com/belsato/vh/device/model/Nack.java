/*
 * Describes a negative acknowledgement: a NackType reason and an optional free-text description,
 * both null until set.
 */
package com.belsato.vh.device.model;

public class Nack {
    private NackType type;
    private String description;

    public final NackType getType() {
        return type;
    }

    public final void setType(NackType type) {
        this.type = type;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }


    /**
     * The description is quoted even when it is null, which prints description='null'; the type
     * prints as the enum constant's name.
     */
    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("Nack{")
                .append("type=")
                .append(this.type)
                .append(", description='")
                .append(this.description)
                .append('\'')
                .append('}').toString();
    }
}
