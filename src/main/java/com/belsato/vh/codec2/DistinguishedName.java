/*
 * Parses a comma-separated subject string such as "CN=a, OU=b, OU=c" into a map from each trimmed
 * key to the list of its trimmed values. A key that repeats keeps every value in input order, so
 * OU gives [b, c]. getValues returns that stored list, or null for a key never seen.
 */
package com.belsato.vh.codec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DistinguishedName {

    private HashMap attributes = new HashMap();

    public DistinguishedName(String subjectString) {
        // Split on ',' but not on an escaped '\,'
        String [] nameValuePairs = subjectString.split("(?<!\\\\),");
        for(String nameValuePair: nameValuePairs) {
            // A pair without exactly one '=' gives a length other than 2 and is dropped silently,
            // so "CN=a=b" or a bare "x" adds nothing.
            String[] keyValue = nameValuePair.split("=");
            if(keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                value = value.replace("\\,", ",");

                List valueList = (List) attributes.get(key);
                if(valueList ==null) {
                    valueList = new ArrayList();
                    attributes.put(key, valueList);
                }

                valueList.add(value);
            }
        }

    }

    public List<String> getValues(String key) {
        return (List<String>) attributes.get(key);
    }

    @Override
    public String toString() {
        return "DistinguishedName{" +
                "attributes=" + attributes +
                '}';
    }
}
