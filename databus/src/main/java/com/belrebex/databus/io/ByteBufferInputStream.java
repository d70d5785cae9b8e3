/*
 * Reads back a buffer in the layout ByteBufferOutputStream writes, skipping its leading start
 * byte, and can deserialize one object from such a buffer.
 */
package com.belrebex.databus.io;

import com.belrebex.databus.util.ByteBufferUtil;
import com.belrebex.log.TVCategory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

/**
 * <p>Title: Bus Information System Client software</p>
 *  
 * <p>Description: This class lets you create an InputStream from a
 * ByteBuffer.</p>
 */

public class ByteBufferInputStream extends InputStream {
	private static final Category logger = TVCategory.getInstance(ByteBufferInputStream.class.getName());
	/**
	 * Each read advances this buffer's position.
	 */
	private ByteBuffer bbuff = null;
    
	public ByteBufferInputStream(ByteBuffer bbuff) {
		this.bbuff = bbuff;
	}

	public int read() throws IOException {
		// At position 0 the start byte is consumed unread, so the first call returns the second
		// byte.
		if (bbuff.position() == 0)
			bbuff.get();//ignore the first byte
     
		if (bbuff.position() == bbuff.limit())
			return -1;
     
		// Masking gives 0 to 255, keeping -1 for end of stream as InputStream requires.
		return bbuff.get() & 0xFF;
	}

	public ByteBuffer getByteBuffer() {
		return this.bbuff;
	}
  
	public static Object byteBuffer2Object(ByteBuffer bbuff) {
		Object obj = null;

		try {
			// array() needs a heap buffer; a direct one throws, which the last catch logs before
			// null is returned. The whole backing array is read from index 0, ignoring position
			// and limit.
			byte[] byteArray  = bbuff.array();
     
			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(byteArray);
			arrayInputStream.read();//ignore the 1st byte

			ObjectInputStream objectInputStream = new ObjectInputStream(arrayInputStream);
			// The class filter from ByteBufferUtil is set before readObject so it governs the
			// object graph read here.
			objectInputStream.setObjectInputFilter(ByteBufferUtil.CLASS_FILTER);
			obj = objectInputStream.readObject();
			bbuff.rewind();
		} catch (IOException ioe) {
			logger.error("byteBuffer2Object(ByteBuffer)", ioe);
		}catch(ClassNotFoundException ce){
			logger.error("byteBuffer2Object(ByteBuffer)", ce);
		}catch(Exception ce){
			logger.error("byteBuffer2Object(ByteBuffer)", ce);
		}        
     
		return obj;
	}
}
