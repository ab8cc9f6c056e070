package com.lampreynetworks.ahd.oxp;

/** Stand-in for the manager library: keeps agent configurations between associations. */
public interface ConfigurationStore {
    void store(byte[] agentId, int configurationId, byte[] configuration);

    byte[] retrieve(byte[] agentId, int configurationId);
}
