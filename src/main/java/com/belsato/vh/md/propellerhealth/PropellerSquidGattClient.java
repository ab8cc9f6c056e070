/*
 * Declares no members of its own; all behaviour comes from PropellerSquidSunfishGattClient.
 */
package com.belsato.vh.md.propellerhealth;

public class PropellerSquidGattClient extends PropellerSquidSunfishGattClient
{
}
