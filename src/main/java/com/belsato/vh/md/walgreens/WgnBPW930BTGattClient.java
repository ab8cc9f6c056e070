/*
 * Declares a subclass of WgnBPM9xxBTGattClient with no members of its own, so it behaves exactly
 * as its parent.
 */
package com.belsato.vh.md.walgreens;

public class WgnBPW930BTGattClient extends WgnBPM9xxBTGattClient {

}
