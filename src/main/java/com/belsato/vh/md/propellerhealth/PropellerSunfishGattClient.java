/*
 * Adds no behaviour to the Squid/Sunfish client; it only makes it concrete.
 */
package com.belsato.vh.md.propellerhealth;

public class PropellerSunfishGattClient extends PropellerSquidSunfishGattClient {

}
