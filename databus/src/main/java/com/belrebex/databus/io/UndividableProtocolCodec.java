/*
 * Decodes a message sent as a single packet: doDecoder yields a complete framed packet, and decode
 * copies its data part into a new direct buffer positioned at 0.
 */
package com.belrebex.databus.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UndividableProtocolCodec extends AbstractProtocolCodec {

    /* (non-Javadoc)
     * @see com.belrebex.databus.io.ProtocolCodec#decode(java.nio.ByteBuffer)
     */
    public ByteBuffer decode(ByteBuffer bBuffer) throws IOException {
        ByteBuffer byteBuffer = doDecoder(bBuffer);
        
        if(byteBuffer == null) return null;
        
        PacketProperties properties = new PacketProperties(byteBuffer);
        
        int dataLength = properties.getDataLength();
        
        ByteBuffer resultBuffer = ByteBuffer.allocateDirect(dataLength);
        
        byte[] swapByteArray = new byte[dataLength];
       
        // Data starts at index 14. Copying dataLength bytes drops the ETX, so a 65-byte packet
        // with length 50 yields bytes 14 to 63.
        byteBuffer.position(DATA_START_INDEX);
        byteBuffer.get(swapByteArray);
        
        resultBuffer.put(swapByteArray);
        resultBuffer.rewind();
        
        return resultBuffer;
    }
}
