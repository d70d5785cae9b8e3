package com.belrebex.databus.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ProtocolCodec {
    
    /**
     * Encode object's data for transport.
     * @param bBuffer Socket payload data.
     * @return Buffers which have been protocoled already.
     */
    public abstract ByteBuffer[] encode(ByteBuffer bBuffer) throws IOException;
    

    /**
     * Decode socket payload data and return the object it represents.
     * @param bBuffer Socket transport data.
     * @return socket payload object.
     */
    public abstract ByteBuffer decode(ByteBuffer bBuffer) throws IOException;
}
