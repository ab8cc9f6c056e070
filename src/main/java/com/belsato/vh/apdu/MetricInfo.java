package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Maps handle and metric type to a set of attributes.
 */
public final class MetricInfo {

    private TimeUnit2 classId;

    private NomPartitionInfo metricType;

    private Handle handle;

    /**
     * List of attributes and their definition in the metric.
     */
    AttributeHeaderList attrValMap;



    public MetricInfo(ByteArrayInputStream bs) throws IOException {

        classId = new TimeUnit2((InputStream) bs);

        metricType = new NomPartitionInfo(bs);

        handle = new Handle((InputStream) bs);

        attrValMap = new AttributeHeaderList(bs);

    }

    @Override
    public final String toString() {

        return String.format(Locale.US,
                "classId=%s metricType=%s handle=%s attrValMap=%s", classId,
                metricType, handle, attrValMap);

    }

}
