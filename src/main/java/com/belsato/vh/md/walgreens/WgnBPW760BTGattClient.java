/*
 * Declares a client that adds nothing to WgnBPMGenericGattClient and inherits its whole sync
 * session.
 */
package com.belsato.vh.md.walgreens;

public class WgnBPW760BTGattClient extends WgnBPMGenericGattClient {

}
