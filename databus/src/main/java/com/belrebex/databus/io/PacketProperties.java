/*
 * Parses the fixed header of one framed packet into its divided flag, sequence, data length and
 * total packet count, using the offsets defined in AbstractProtocolCodec.
 */
package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.nio.ByteBuffer;

import org.apache.log4j.Category;

/**
 * Current Packet Properties
 */
public class PacketProperties {
    
    private static final Category logger = TVCategory.getInstance(PacketProperties.class.getName());
    
    private boolean isDivided = false;
    private int seq = 0;
    private int dataLength = 0;
    private int totalPacketNumber = 0;
    
    /**
     * @param buffer 
     */
    public PacketProperties(ByteBuffer buffer){
        // At least 14 bytes are needed to read the last header int at index 10. Shorter buffers
        // are logged and rejected.
        if(buffer.limit() < AbstractProtocolCodec.DATA_START_INDEX){
            logger.error("PacketProperties(ByteBuffer) incomplete ByteBuffer or not protocoled ByteBuffer, please check.");
            throw new IllegalArgumentException("PacketProperties(ByteBuffer)" + buffer);
        }
       
        // Absolute gets leave the buffer's position unchanged, so one packet can be parsed
        // repeatedly. A flag byte matching neither constant leaves isDivided false.
        byte b = buffer.get(AbstractProtocolCodec.DIVIDED_FLAG_INDEX);
        if(b == AbstractProtocolCodec.DIVIDED_FLAG){
            isDivided = true;
        }else if(b == AbstractProtocolCodec.UNDIVIDED_FLAG){
            isDivided = false;
        }
       
        // Ints are read in the buffer's byte order, which is big-endian unless changed, matching
        // what encode writes.
        seq = buffer.getInt(AbstractProtocolCodec.SEQ_FLAG_INDEX);
        dataLength = buffer.getInt(AbstractProtocolCodec.PACKET_LENGTH_INDEX);
        totalPacketNumber = buffer.getInt(AbstractProtocolCodec.TOTAL_PACKET_NUMBER_INDEX);
    }

    /**
     * @return Returns the isDivided.
     */
    public boolean isDivided() {
        return isDivided;
    }
    /**
     * @return Returns the seq.
     */
    public int getSEQ() {
        return seq;
    }
    /**
     * @return Returns the dataLength.
     */
    public int getDataLength() {
        return dataLength;
    }
    /**
     * @return Returns the totalPacketNumber.
     */
    public int getTotalPacketNumber() {
        return totalPacketNumber;
    }
}
