package com.belrebex.databus.protocol;

import java.io.Serializable;

/**
 * data model for communication between Broker and Agent.
 */
public interface Commutable extends Cloneable, Serializable {
    String getVersion();

    void setVersion(String version);

    String getType();

    void setType(String type);

    Serializable getData();

    void setData(Serializable data);
}
