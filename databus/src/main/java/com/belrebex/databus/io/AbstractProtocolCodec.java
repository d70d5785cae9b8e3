/*
 * Frames payloads into packets and rebuilds whole packets from bytes that may arrive in arbitrary
 * chunks. encode cuts a payload into pieces of at most 2097152 bytes. Each piece is laid out as
 * STX, divided flag, total packet count, sequence, data length, data, ETX, with the ints written
 * big-endian. doDecoder appends incoming bytes to an instance byte array that grows as needed,
 * reads the length from the header via expectedBufferLength, and hands off one complete packet at
 * a time through assemblePacket. Subclasses supply decode and decide what to do with each framed
 * packet; the buffered bytes persist in the instance across calls.
 */
package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

public abstract class AbstractProtocolCodec implements ProtocolCodec {
    
    private static final Category logger = TVCategory.getInstance(AbstractProtocolCodec.class.getName());
    
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte DIVIDED_FLAG = 0x01;
    public static final byte UNDIVIDED_FLAG = 0x00;
    public static final int STX_FLAG_LENGTH = 1;
    public static final int STX_FLAG_INDEX = 0;
    public static final int ETX_FLAG_LENGTH = 1;
    public static final int DIVIDED_FLAG_LENGTH = 1;
    /**
     * Offsets chain from 0: divided flag at 1, total count at 2, sequence at 6, data length at 10,
     * data at 14. With the trailing ETX, framing adds 15 bytes to every payload.
     */
    public static final int DIVIDED_FLAG_INDEX = STX_FLAG_INDEX + STX_FLAG_LENGTH; 
    public static final int TOTAL_PACKET_NUMBER_LENGTH = 4;
    public static final int TOTAL_PACKET_NUMBER_INDEX = DIVIDED_FLAG_INDEX + DIVIDED_FLAG_LENGTH; 
    public static final int SEQ_FLAG_LENGTH = 4;
    public static final int SEQ_FLAG_INDEX = TOTAL_PACKET_NUMBER_INDEX + TOTAL_PACKET_NUMBER_LENGTH; 
    public static final int PACKET_LENGTH_LENGTH = 4;
    public static final int PACKET_LENGTH_INDEX = SEQ_FLAG_INDEX + SEQ_FLAG_LENGTH; 
    public static final int DATA_START_INDEX = PACKET_LENGTH_INDEX + PACKET_LENGTH_LENGTH; 
    public static final int TOTOL_FLAGS_LENGTH = STX_FLAG_LENGTH + DIVIDED_FLAG_LENGTH + TOTAL_PACKET_NUMBER_LENGTH +
                                                 SEQ_FLAG_LENGTH + PACKET_LENGTH_LENGTH + ETX_FLAG_LENGTH; 
    
    /**
     * getACKBuffer returns this whenever it is non-null.
     */
    private static ByteBuffer ACK = null; 
    
    /** ACTUAL MAX PACKET SIZE 2048KB + TOTOL FLAGS LENGTH BYTES */
    protected static final int ACTUAL_MAX_PACKET_SIZE = 2097152 + TOTOL_FLAGS_LENGTH; 
    
    /**
     * Growth step used by doDecoder when enlarging buffer; it doubles on each enlargement.
     */
    private int BUFFER_SIZE = 2048;
    
    /**
     * Holds received bytes not yet cut into packets. A packet always starts at index 0 because
     * assemblePacket moves leftover bytes to the front.
     */
    private byte[] buffer = null;   
    
    /**
     * Write offset into buffer. Every update in this class keeps it equal to len.
     */
    private int pos = 0;
    
    private int len = 0;
    
    //Big Endian 1
    private static byte ACK_CONTENT[] = new byte[]{0x00, 0x01, 0x00};
    
    /**
     * Returns ACK when set. Otherwise it frames the three ACK_CONTENT bytes through a throwaway
     * subclass with a stub decode, which gives one undivided packet of 3 + 15 = 18 bytes. Any
     * exception from encoding yields null.
     */
    public static synchronized ByteBuffer getACKBuffer(){
        if(ACK != null) return ACK;
        
        ByteBuffer byteBuffer = ByteBuffer.allocate(3);
        byteBuffer.put(ACK_CONTENT);
        // flip sets the limit to 3, and encode takes the payload size from the limit.
        byteBuffer.flip();
        
        try{
            ByteBuffer[] buffers = new AbstractProtocolCodec(){
                public ByteBuffer decode(ByteBuffer bBuffer)throws IOException{return null;}
            }.encode(byteBuffer);
            return buffers[0];
        }catch(Exception e){
            return null;
        }
        
        
    }

    /* (non-Javadoc)
     * @see com.belrebex.databus.io.ProtocolCodec#encode(java.nio.ByteBuffer)
     */
    public ByteBuffer[] encode(ByteBuffer bBuffer) throws IOException {
        // The payload size comes from the limit while bytes are read from the current position, so
        // the source must start at position 0.
        int limit = bBuffer.limit();
        // For example, 5000000 bytes gives 3 packets: two of 2097152 and a last one of 805696.
        int packetNumber = calculatePacketNumber(limit);
        
        ByteBuffer[] result = new ByteBuffer[packetNumber];
        
        byte[] swapByteArray = null;
        // One staging array is reused for every piece. It is full-piece size when splitting,
        // otherwise exactly the payload size, so each bBuffer.get fills it completely.
        if(packetNumber > 1)
            swapByteArray = new byte[2097152];
        else
            swapByteArray = new byte[limit];
        
        // Every packet except the last carries a full 2097152-byte payload.
        for(int i=0; i<packetNumber-1; i++){
            result[i] = ByteBuffer.allocateDirect(swapByteArray.length + TOTOL_FLAGS_LENGTH);
            
            /*Start Flag*/
            result[i].put(STX);
            
            /*Is Divided Flag*/
            if(packetNumber>1){
                result[i].put( DIVIDED_FLAG);
            }else{
                result[i].put( UNDIVIDED_FLAG);
            }
            
            /*Total Packet Number*/
            result[i].putInt(packetNumber);
            
            /*Customized Sequence*/
            result[i].putInt(i);
            
            /*Packet Length*/
            result[i].putInt(2097152);
            
            /*Data Content*/
            bBuffer.get(swapByteArray);
            result[i].put(swapByteArray);
            
            /*End Flag*/
            result[i].put( ETX);
            
            // Rewind rather than flip: the buffer is filled exactly to capacity, so position 0
            // with the limit at capacity exposes the whole packet.
            result[i].rewind();
        }
        
        /*last packet*/
        int lastPacketLength = limit - (packetNumber - 1) * 2097152;
        swapByteArray = new byte[ lastPacketLength];
        result[packetNumber-1] = ByteBuffer.allocateDirect(lastPacketLength + TOTOL_FLAGS_LENGTH);
        
        /*Start Flag*/
        result[packetNumber-1].put( STX);
        
        /*Is Divided Flag*/
        if(packetNumber>1){
            result[packetNumber-1].put( DIVIDED_FLAG);
        }else{
            result[packetNumber-1].put( UNDIVIDED_FLAG);
        }
        
        /*Total Packet Number*/
        result[packetNumber-1].putInt(packetNumber);
        
        /*SEQ*/
        result[packetNumber-1].putInt(packetNumber-1);
        
        /*Packet Length*/
        result[packetNumber-1].putInt(lastPacketLength);
        
        /*Data Content*/
        bBuffer.get(swapByteArray);
        result[packetNumber-1].put(swapByteArray);
        
        /*End Flag*/
        result[packetNumber-1].put(ETX);
        
        result[packetNumber-1].rewind();
        
        // Resets the source to position 0 so the caller can read it again.
        bBuffer.rewind();
        return result;
    }
    
    /**
     * Calculate how many packets for the specified data length.
     * 
     * @param size
     * @return Packet Number
     */
    public int calculatePacketNumber(int size){
        // An empty payload still needs one packet to carry the header.
        if(size == 0) return 1;
        
        // Ceiling division: 2097152 bytes gives 1 packet, 2097153 gives 2.
        return size/2097152 + ((size % 2097152 > 0)?1:0);
    }
    
    
    /**
     * Pass in the bytes that have not yet been Decoding.       
     */
    protected ByteBuffer doDecoder(ByteBuffer bBuffer) throws IOException{
        // Returns one complete framed packet (header, data and ETX) cut from the front of buffer.
        // It returns null while fewer bytes are held than the header's length demands. A null
        // chunk only retries on bytes already held, which lets callers drain several packets that
        // came in one chunk. The first call sizes buffer to its own chunk.
        if(buffer == null){
            int size = bBuffer.remaining();
            buffer = new byte[size];
        }
     
        // no new data, try to assemble a packet from the bytes already buffered
        if(bBuffer == null){
            // More than 15 held bytes ensures the 14 header bytes exist before the length is read.
            if(len > TOTOL_FLAGS_LENGTH){
                int expectedLength = expectedBufferLength();
     
                // The packet is complete once the held bytes, minus the 15 framing bytes, cover
                // the data length.
                if(len - TOTOL_FLAGS_LENGTH >= expectedLength){
                    return assemblePacket(expectedLength);
                }else{
                    return null;
                }
            }else{
                return null;
            }
        }
        
        int remains = bBuffer.remaining();
     
        // Grows until the free space fits the chunk. For example, a 100-byte array holding 90
        // bytes with 50 incoming becomes 90 + max(4096, 50) = 4186 bytes, and BUFFER_SIZE becomes
        // 4096.
        while(buffer.length - len < remains){
            int size = Math.max(2 * BUFFER_SIZE, remains);
            byte[] enlargedBuffer = new byte[pos + size];
            BUFFER_SIZE = 2 * BUFFER_SIZE;
            // Only the first pos bytes are live, so only they are copied.
            System.arraycopy(buffer, 0, enlargedBuffer, 0, pos);
            buffer      = enlargedBuffer;
            enlargedBuffer = null;
        }
       
        bBuffer.get(buffer, pos, remains);
       
        pos += remains;
        len += remains;       

        // Below 14 bytes the length field has not fully arrived.
        if(len < DATA_START_INDEX){
            return null;
        }
        int expectedLen = expectedBufferLength();       
        
        if(len - TOTOL_FLAGS_LENGTH >= expectedLen){
            return assemblePacket(expectedLen);
        }else{
            return null;
        }
    }
    
    /**
     * Cuts one complete packet with the given data length off the front of the buffer.
     */
    private ByteBuffer assemblePacket(int expectedLen) {
        
        // pos and len drop to the leftover count first because the arraycopy below uses len as its
        // count. For example, 120 held bytes with a 50-byte payload give a 65-byte packet and 55
        // leftover bytes.
        pos = len - TOTOL_FLAGS_LENGTH - expectedLen;       
        len = len - TOTOL_FLAGS_LENGTH - expectedLen;
        
        int packetSize = TOTOL_FLAGS_LENGTH + expectedLen;
        ByteBuffer packetBuffer = ByteBuffer.allocateDirect( packetSize); 
        packetBuffer.put(buffer, 0, packetSize);
        packetBuffer.rewind();
        
        // Leftover bytes start right after this packet's ETX, at 15 + expectedLen. They move to
        // index 0 so the next header is again at the front.
        System.arraycopy(buffer, DATA_START_INDEX + expectedLen + ETX_FLAG_LENGTH, 
                         buffer, 0,  len);
        
        return packetBuffer;
    }
    
    private int expectedBufferLength(){
        // Reads the data length at absolute index 10 of the packet at the front of buffer. Callers
        // check that at least 14 bytes are held first.
        ByteBuffer headBuffer = ByteBuffer.allocate(DATA_START_INDEX);
        headBuffer.put(buffer, 0, DATA_START_INDEX);
       
        return headBuffer.getInt(PACKET_LENGTH_INDEX);
    }
}
