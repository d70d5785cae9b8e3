/*
 * Rebuilds a payload that encode split into several packets. decode takes each complete packet
 * from doDecoder and stores it under its sequence number. It also drains packets already held by
 * calling doDecoder(null). Once the map holds as many sequences as the header's total,
 * assambleBuffer joins the data parts in sequence order and drops the map for the next message.
 */
package com.belrebex.databus.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DividableProtocolCodec extends AbstractProtocolCodec {

    /**
     * Maps a sequence Integer to its framed packet. It is created lazily and set to null after
     * each reassembly. A repeated sequence replaces the earlier packet, so the size counts
     * distinct sequences.
     */
    Map buffersMap = null;
    
    /* (non-Javadoc)
     * @see com.belrebex.databus.io.ProtocolCodec#decode(java.nio.ByteBuffer)
     */
    public ByteBuffer decode(ByteBuffer bBuffer) throws IOException {
        ByteBuffer byteBuffer = doDecoder(bBuffer);
        
        if(byteBuffer == null) return null;
       
        /*
         * There are 4 cases:
         *   1. First packet successfully Decoding.
         *   2. Other packets successfully Decoding.
         *   3. Assemble successfully.
         *   4. Uncompleted packet or buffer of the fault not complete one packet; for accuracy (1), jump (2) failure.
         * 
         */
        PacketProperties properties = new PacketProperties(byteBuffer);
        // The target count comes from the packet just decoded; encode writes the same total into
        // every packet of a message.
        int packetNumber = properties.getTotalPacketNumber();
        
        if(buffersMap == null) buffersMap = new HashMap();

        buffersMap.put(new Integer(properties.getSEQ()), byteBuffer);
        
        //case 2
        if(buffersMap.size() == packetNumber){
            //case 3
            return assambleBuffer(packetNumber);
        }
        
        //case 1 or 2 
        ByteBuffer inCompleteBuffer = null;
        // One chunk may contain several packets. doDecoder(null) cuts them from the held bytes,
        // without new input, until none is complete.
        while((inCompleteBuffer = doDecoder(null)) != null){
            PacketProperties propertis = new PacketProperties(inCompleteBuffer);
            
            int seq = propertis.getSEQ();
            buffersMap.put(new Integer(seq), inCompleteBuffer);
            
            if(buffersMap.size() == packetNumber){
                //case 3
                return assambleBuffer(packetNumber);
            }
        }
        
        //case 4
        return null;
    }

    /**
     * @param packetNumber 
     * @return ByteBuffer
     */
    private ByteBuffer assambleBuffer(int packetNumber) {
        // The first pass sums the data lengths of sequences 0 to packetNumber-1 to size the
        // result, e.g. 2097152 + 2097152 + 805696 = 5000000.
        int totalDataLength = 0;
        ByteBuffer buf = null;
        PacketProperties p = null;
        int dataLength = 0;
        for(int i=0; i<packetNumber; i++){
            buf = (ByteBuffer)buffersMap.get(new Integer(i));
            p = new PacketProperties(buf);
            
            dataLength = p.getDataLength();
            
            totalDataLength += dataLength;
        }
        
        ByteBuffer resultBuffer = ByteBuffer.allocateDirect(totalDataLength);
        
        byte[] swapByteArray = null;
        // 2097152 is the largest data part encode puts in one packet, so the staging array fits
        // every part.
        if(packetNumber > 1)
            swapByteArray = new byte[2097152];
        else
            swapByteArray = new byte[totalDataLength];
       
        for(int i=0; i<packetNumber; i++){
            buf = (ByteBuffer)buffersMap.get(new Integer(i));
            buffersMap.remove(new Integer(i));
            p = new PacketProperties(buf);
            
            dataLength = p.getDataLength();
            
            // Data starts at index 14 in every packet. Copying exactly dataLength bytes leaves the
            // ETX out.
            buf.position(DATA_START_INDEX);
            buf.get(swapByteArray, 0, dataLength);
            
            resultBuffer.put(swapByteArray, 0, dataLength);
        }
        
        resultBuffer.limit(totalDataLength);
        resultBuffer.rewind();
        
        buffersMap.clear();
        buffersMap = null;
        
        return resultBuffer;
    }
}
