package com.belrebex.databus.io;

import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

/**
 * <p>Title: Bus Information System Client software</p>
 *  
 * <p>Description: This class lets you create an OutputStream from the
 * ByteBuffer.</p>
 */

public class ByteBufferOutputStream extends OutputStream {
	private static final Category logger = TVCategory.getInstance(ByteBufferOutputStream.class.getName());
	private ByteBuffer bbuff = null;
	private ByteBuffer doubledByteBuffer = null;
     
	/**
	 * Constructor
	 */
	public ByteBufferOutputStream() {
		//allocate a byte buffer;
		/*allocate*/
		bbuff = ByteBuffer.allocate(10240);           
		/*Start Flag*/
		bbuff.put( SimpleProtocolDecoder.STX);
	}

	private void write(byte b) throws IOException{
		// keep room for the length and the end flag that flush() appends
		if (bbuff.remaining() <= SimpleProtocolDecoder.BUFFER_LENGTH_FLAG + SimpleProtocolDecoder.ETX_FLAG) {
			int cap = bbuff.capacity();   				

			doubledByteBuffer = ByteBuffer.allocate(2 * cap);

			bbuff.flip();
			doubledByteBuffer.rewind();
			doubledByteBuffer.put(bbuff);
			bbuff = null;                
			bbuff = doubledByteBuffer;
		}
     
		bbuff.put(b);
	}

   
	/**
	 * Output an int, in theory only one byte of the int will 
	 * be written. THis is for usage with streams that are
	 * supposed to return bytes.
	 */
	public void write(int b) throws IOException {
		write((byte) b);
	}

	public ByteBuffer getByteBuffer() {
		return this.bbuff;
	}

	public void flush(){
		/*Data Length*/
		int length = bbuff.position();
		bbuff.putInt(length + SimpleProtocolDecoder.BUFFER_LENGTH_FLAG + SimpleProtocolDecoder.ETX_FLAG);

		/*End Flag*/
		bbuff.put( SimpleProtocolDecoder.ETX);
		bbuff.limit(bbuff.position());
		bbuff.flip();
	}

	public static ByteBuffer object2ByteBuffer(Object obj){
		ByteBuffer buffer = null;
		ByteBufferOutputStream bbos = new ByteBufferOutputStream();

		try{
			ObjectOutputStream oos = new ObjectOutputStream(bbos);
			oos.writeObject(obj);
			bbos.flush();
			buffer = bbos.getByteBuffer();
			buffer.rewind();                
		}catch(Exception ioe){
			logger.error("object2ByteBuffer(Object)", ioe);
		}
     
		return buffer;
	}           
}
