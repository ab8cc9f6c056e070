/*
 * A subclass that adds nothing to WgnBPMGenericGattClient, so all of its behavior is inherited.
 */
package com.belsato.vh.md.walgreens;

public class WgnBPA755BTGattClient extends WgnBPMGenericGattClient {

}
