/*
 * Checks that ByteBufferUtil turns an object into a buffer and back, and that a failed read is
 * returned as the exception object rather than thrown, except a null buffer, which is thrown.
 * Helper must load a properties file from the class path or return null when the file is missing.
 */
package com.belrebex.databus.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.Test;

public class UtilTest {

    @Test
    public void turnsObjectsToBuffersAndBack() {
        assertEquals("value", ByteBufferUtil.toObject(ByteBufferUtil.toBuffer("value")));
    }

    @Test
    public void aFailureComesBackAsTheException() {
        // Three bytes are not a serialization stream, so the read yields an IOException as the
        // value.
        assertTrue(ByteBufferUtil.toObject(ByteBuffer.wrap(new byte[] { 1, 2, 3 })) instanceof IOException);
        // A plain Object can't be serialized, and the round trip ends in a
        // NotSerializableException.
        assertTrue(ByteBufferUtil.toObject(ByteBufferUtil.toBuffer(new Object())) instanceof NotSerializableException);
        // a class outside java.lang, java.util, java.io and com.belrebex is not read
        assertTrue(ByteBufferUtil.toObject(ByteBufferUtil.toBuffer(LocalDate.of(2026, 1, 1))) instanceof InvalidClassException);
        try {
            // Unlike the failures above, null is thrown as IllegalArgumentException.
            ByteBufferUtil.toObject(null);
            fail("toObject(null)");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loadsPropertiesFromTheClassPath() {
        // The file is found on the class path; a missing file gives null, not an exception.
        Properties props = Helper.loadProperties("config/workerCenter.properties");
        assertEquals("com.belrebex.databus.worker.test.EchoWorker", props.getProperty("echo"));
        assertNull(Helper.loadProperties("config/missing.properties"));
    }
}
