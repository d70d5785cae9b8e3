/*
 * Converts objects to and from ByteBuffers with standard Java serialization. Failures are not
 * thrown: toObject returns the caught exception as its result, and toBuffer serializes the
 * exception in place of the object. Callers must therefore check whether a result is an exception
 * before using it. Reading is restricted by CLASS_FILTER, so a stream naming any class outside the
 * allowed packages is rejected before that class is instantiated.
 */
package com.belrebex.databus.util;

import com.belrebex.log.TVCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Category;

/**
 * ByteBufferUtil use to handle ByteBuffer.
 */
public class ByteBufferUtil {
    private static final Category logger = TVCategory
            .getInstance(ByteBufferUtil.class.getName());

    /**
     * The classes a received object may be made of: those of java.lang,
     * java.util, java.io and com.belrebex, and arrays of them or of primitives.
     */
    public static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config
            .createFilter("java.lang.*;java.util.*;java.io.*;com.belrebex.**;!*");

    /**
     * Convert ByteBuffer to an Object
     *  
     */
    public static Object toObject(ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("ByteBufferUtil.toObject(ByteBuffer) parameter is null");
        }
        Object obj = null;
        ObjectInputStream objectInputStream = null;
        ByteArrayInputStream arrayInputStream = null;
        try {
            // Copies exactly the bytes between position and limit; after get the buffer's position
            // sits at its limit.
            byte[] byteArray = new byte[buffer.remaining()];
            buffer.get(byteArray);
            arrayInputStream = new ByteArrayInputStream(byteArray);
            objectInputStream = new ObjectInputStream(arrayInputStream);
            // The filter must be set before readObject; a rejected class makes readObject throw
            // InvalidClassException, which is an IOException and is caught below.
            objectInputStream.setObjectInputFilter(CLASS_FILTER);
            obj = objectInputStream.readObject();
            // Sets the position to zero, not to where it was on entry, so the buffer can be read
            // again from its start; on any failure this line is skipped and the position stays at
            // the limit.
            buffer.rewind();
        } catch (IOException ioe) {
            logger.error("toObject(ByteBuffer)", ioe);
            // The exception is returned as the result object, so callers tell failure apart from a
            // real payload with an instanceof check.
            return ioe;
        } catch (Exception ce) {
            logger.error("toObject(ByteBuffer)", ce);
            // Covers non-IO failures such as ClassNotFoundException, returned the same way.
            return ce;
        } finally {
            if (arrayInputStream != null) {
                try {
                    arrayInputStream.close();
                } catch (Exception ignore) {
                   
                }
                arrayInputStream = null;
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ignore) {
                    
                }
                objectInputStream = null;
            }
        }
        return obj;
    }

    /**
     * Convert an object to ByteBuffer
     *  
     */
    public static ByteBuffer toBuffer(Object obj) {
        ByteBuffer buffer = null;
        // Initial capacity in bytes; the stream grows beyond it as needed.
        int INITBUFFERSZIE = 10240;
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(
                INITBUFFERSZIE);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(byteArrayStream);
            oos.writeObject(obj);
            byte[] byteArray = byteArrayStream.toByteArray();
            // wrap shares the array and leaves position 0 and limit at its length, ready to read;
            // a null obj still yields a buffer, which toObject turns back into null.
            buffer = ByteBuffer.wrap(byteArray);
        } catch (Exception ioe) {
            logger.error("toBuffer(Object)", ioe);
            // On failure the caller gets a buffer holding the serialized exception instead of
            // null.
            return toBuffer(ioe);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ignore) {
                    
                }
                oos = null;
            }
        }
        return buffer;
    }
}
