/*
 * A subclass that adds nothing to WgnBPM9xxBTGattClient, so its whole sync sequence is inherited.
 */
package com.belsato.vh.md.walgreens;

public class WgnBPA960BTGattClient extends WgnBPM9xxBTGattClient {

}
