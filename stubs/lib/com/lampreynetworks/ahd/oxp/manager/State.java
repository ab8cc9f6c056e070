package com.lampreynetworks.ahd.oxp.manager;

/** Stand-in for the manager library: the IEEE 11073-20601 manager states of one agent. */
public enum State {
    DISCONNECTED, UNASSOCIATED, CONFIGURING, OPERATING
}
