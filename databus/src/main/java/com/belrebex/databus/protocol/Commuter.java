/*
 * A serializable packet holding a version string, a type string and a Serializable payload,
 * implementing Commutable. The fields are plain mutable properties with no checks, so any of them
 * may be null. clone builds a new Commuter from the getters, and toString renders all three fields
 * for logging.
 */
package com.belrebex.databus.protocol;

import java.io.Serializable;

/**
 * Data communication packet.
 */
public class Commuter implements Commutable {

    /**
     * Fixed so that packets serialized by the other side still deserialize into this class;
     * changing it makes streams written with the old value fail with InvalidClassException.
     */
    private static final long serialVersionUID = -3323759378203488975L;

    private String version;

    private String type;

    private Serializable data;

    public Commuter() {
    }

    public Commuter(String version, String type, Serializable data) {
        this.version = version;
        this.type = type;
        this.data = data;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrebex.databus.protocol.Commutable#getVersion()
     */
    public String getVersion() {
        return version;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belrebex.databus.protocol.Commutable#setVersion(java.lang.String)
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrebex.databus.protocol.Commutable#getType()
     */
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belrebex.databus.protocol.Commutable#setType(java.lang.String)
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Does not call super.clone; it copies the three fields through the getters into a fresh
     * instance. The data reference is shared, not copied, so changing the payload object through
     * the copy also changes it in the source.
     */
    public Object clone() {
        Commuter copy = new Commuter();
        copy.setType(this.getType());
        copy.setVersion(this.getVersion());
        copy.setData(this.getData());
        return copy;
    }

    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Commuter[type:").append(this.getType());
        buffer.append(";version:").append(this.getVersion());
        // The payload is appended through its own toString; a null type, version or data prints as
        // "null".
        buffer.append(";data:").append(this.data);
        return buffer.toString();
    }
}
