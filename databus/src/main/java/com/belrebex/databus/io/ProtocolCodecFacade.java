/*
 * Decodes framed packets without knowing in advance whether a message was split. decode collects
 * the 14 header bytes, possibly over several calls, and reads the divided flag to pick
 * DividableProtocolCodec or UndividableProtocolCodec. It then forwards the header and all later
 * bytes to that decoder. When the decoder returns a payload, headBuffer, decoder and processFlag
 * are cleared, so the next call starts a new message.
 */
package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

public class ProtocolCodecFacade extends AbstractProtocolCodec {
    
    private static final Category logger = TVCategory.getInstance(ProtocolCodecFacade.class.getName());

    private ProtocolCodec decoder = null;
    
    private ByteBuffer headBuffer = null;
    
    /**
     * Static, so every instance shares the count; it only drives periodic debug logging.
     */
    private static int decodeTimes = 0;
    
    private final static int TIMES_DECODER_TO_LOG = 50;
    
    /**
     * Set once the header has been joined with a chunk and forwarded, so later chunks of the same
     * message pass straight to the decoder.
     */
    private boolean processFlag = false;

    public ProtocolCodecFacade(){
    }
    
    
    /* (non-Javadoc)
     * @see com.belrebex.databus.io.ProtocolCodec#decode(java.nio.ByteBuffer)
     */
    public ByteBuffer decode(ByteBuffer bBuffer) throws IOException {
        if(headBuffer == null) headBuffer = ByteBuffer.allocateDirect(DATA_START_INDEX);
        
        // Copies at most the bytes still missing from the header. Absolute gets leave bBuffer's
        // position unchanged.
        int size = Math.min(bBuffer.remaining(), DATA_START_INDEX - headBuffer.position());
        for( int i=0; i<size; i++){
            headBuffer.put(bBuffer.get(i));
        }
        
        if(headBuffer.position() < DATA_START_INDEX){
            return null;
        }else{
            if(!processFlag){
                // Header bytes from earlier calls were only kept in headBuffer, so they go in
                // front of the rest of this chunk. For example, 10 bytes earlier and 100 now give
                // 14 + 100 - 4 = 110 bytes.
                ByteBuffer compositeBuffer = ByteBuffer.allocate(headBuffer.position() + bBuffer.limit() - size);
                headBuffer.flip();
                while(headBuffer.hasRemaining()){
                    compositeBuffer.put(headBuffer.get());
                }
                
                // Skips the bytes this call already copied into the header.
                bBuffer.position(size);
                while(bBuffer.hasRemaining()){
                    compositeBuffer.put(bBuffer.get());
                }
                bBuffer = compositeBuffer;
                bBuffer.flip();
                
                processFlag = true;
            }

            if(decoder == null){
               // After the flip the header's limit is 14, enough for PacketProperties.
               PacketProperties properties = new PacketProperties(headBuffer);
               if(properties.isDivided()) 
                   decoder = new DividableProtocolCodec();
               else 
                   decoder = new UndividableProtocolCodec();
            }
        }
        
        ByteBuffer resultBuffer = decoder.decode(bBuffer);
        
        if(resultBuffer != null){
            decodeTimes++;
            if(decodeTimes % TIMES_DECODER_TO_LOG == 0){
                if(logger.isDebugEnabled())
                    logger.debug("decode(ByteBuffer) success time " + decodeTimes);
            }
            
            headBuffer = null;
            decoder = null;
            processFlag = false;
        }
        return resultBuffer;
    }
}
