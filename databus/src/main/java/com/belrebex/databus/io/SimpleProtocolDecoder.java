/*
 * Collects socket bytes into a growing array until they form one message in the layout
 * ByteBufferOutputStream writes: STX, data, a 4-byte total length, ETX. decode holds the instance
 * lock and appends the whole chunk. It returns a message only when the chunk ends with ETX and the
 * stored length equals the number of bytes held.
 */
package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

/**
 * Simple porotocl decoder of the bytes comes from unblock SocketChannel, we adding
 * protocol for transport.
 */
public final class SimpleProtocolDecoder implements ProtocolCodec {
    
    private static final Category logger = TVCategory.getInstance(SimpleProtocolDecoder.class.getName());
    
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final int BUFFER_LENGTH_FLAG = 4;
    public static final int STX_FLAG = 1;
    public static final int ETX_FLAG = 1;
    
    /**
     * Current array size. buffer doubles as soon as pos reaches it, so the next write always has
     * room.
     */
    private int BUFFER_SIZE = 10240;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private byte[] doubledBuffer = null;
    /**
     * pos and len rise together per byte and are reset together.
     */
    private int pos = 0;
    private int len = 0;
    
    public synchronized ByteBuffer decode(ByteBuffer socketBuffer) throws IOException{
        byte b = -1;
        while(socketBuffer.hasRemaining()){
            b = socketBuffer.get();
            try{
                buffer[pos] = b;
                len++;
            }catch(Exception e){
                e.printStackTrace();
                throw new IOException("Packet too big. Maximum size allowed: " + BUFFER_SIZE + " bytes.");
            }
            
            pos++;
    
            if(pos == BUFFER_SIZE){
                doubledBuffer = new byte[2 * BUFFER_SIZE];
                BUFFER_SIZE = 2 * BUFFER_SIZE;
                System.arraycopy(buffer, 0, doubledBuffer,0, pos);
                buffer = doubledBuffer;
                doubledBuffer = null;
            }
        }

        // Only a chunk ending in ETX can complete a message. At least 5 bytes are needed for the
        // length and ETX.
        if(b == ETX && pos >= BUFFER_LENGTH_FLAG + ETX_FLAG){
            ByteBuffer packetBuffer = ByteBuffer.wrap(buffer);              
   
            /*
             * Data Length decision, if not equals then ignore these received data please.
             */
            packetBuffer.position(pos - BUFFER_LENGTH_FLAG - ETX_FLAG);
            // The total length sits just before ETX. For example, STX plus 100 data bytes is
            // written with length 106, which matches len.
            int expectedLen = packetBuffer.getInt();

            // On a match the view covers index 0 up to pos - 4, that is STX and data without the
            // length and ETX. It wraps the live array, which the next decode overwrites from index
            // 0.
            if(len == expectedLen){
                if(logger.isDebugEnabled())
                    logger.debug("decode(ByteBuffer), len = " + len + ", expectedLen = " + expectedLen);

                //ignore the trailing bytes at end.
                packetBuffer.limit(pos - BUFFER_LENGTH_FLAG);
                packetBuffer.position(0);
                
                //clean up all flags.
                pos = 0;
                len = 0;

                return packetBuffer;
            }
        }
        
        // Without a match the bytes stay held, and later chunks are appended after them.
        return null;
    }

    /* (non-Javadoc)
     * @see com.belrebex.databus.io.ProtocolCodec#encode(java.nio.ByteBuffer)
     */
    public ByteBuffer[] encode(ByteBuffer bBuffer) throws IOException {
        // Returns null for every input.
        return null;
    }
}
