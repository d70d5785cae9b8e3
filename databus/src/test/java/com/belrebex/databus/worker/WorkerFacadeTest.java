/*
 * Checks that WorkerFacade, given a serialized Commuter through setParameter after init, picks a
 * worker by the type. process must return a serialized Commuter that keeps the type and version
 * and carries the worker's answer as its data. An unknown or null type returns the data unchanged.
 * answer builds a new facade for each request, so no state carries over between cases.
 */
package com.belrebex.databus.worker;

import static org.junit.Assert.*;

import com.belrebex.databus.protocol.Commuter;
import com.belrebex.databus.util.ByteBufferUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.Test;

public class WorkerFacadeTest {

    /** Answer a request as the server does: a serialized Commuter through WorkerFacade. */
    private static Commuter answer(String type, Serializable data) throws WorkerException {
        WorkerFacade facade = new WorkerFacade();
        facade.init();
        facade.setParameter(ByteBufferUtil.toBuffer(new Commuter("1.0", type, data)));
        return (Commuter) ByteBufferUtil.toObject(facade.process());
    }

    @Test
    public void answersEachTypeThroughItsWorker() throws Exception {
        Byte[] bytes = new Byte[] { Byte.valueOf((byte) 1), Byte.valueOf((byte) -2) };
        // echo returns the array as sent, while double appends it to itself: [1, -2] gives [1, -2,
        // 1, -2].
        Commuter echo = answer("echo", bytes);
        assertEquals("echo", echo.getType());
        assertEquals("1.0", echo.getVersion());
        assertArrayEquals(bytes, (Object[]) echo.getData());
        assertArrayEquals(new Byte[] { bytes[0], bytes[1], bytes[0], bytes[1] }, (Object[]) answer("double", bytes).getData());
        assertEquals("olleh", answer("reverse", "hello").getData());
        assertEquals("HELLO", answer("uppercase", "hello").getData());
        // The expected 0.75 fits the sum of keys divided by the sum of values: (1 + 2) / (2 + 2).
        HashMap fractions = new HashMap();
        fractions.put(Integer.valueOf(1), Integer.valueOf(2));
        fractions.put(Integer.valueOf(2), Integer.valueOf(2));
        assertEquals(Double.valueOf(0.75), answer("division", fractions).getData());
        // The type string "null" is answered with the data as sent.
        assertEquals("as sent", answer("null", "as sent").getData());
    }

    @Test
    public void nullOrUnknownTypeIsAnsweredUnchanged() throws Exception {
        assertEquals("kept", answer("no such type", "kept").getData());
        assertEquals("kept", answer(null, "kept").getData());
    }

    @Test
    public void divisionByAZeroSumIsInfinity() throws Exception {
        HashMap fractions = new HashMap();
        fractions.put(Integer.valueOf(3), Integer.valueOf(0));
        // 3 / 0 gives positive infinity rather than an ArithmeticException, so the division is
        // done in floating point.
        assertEquals(Double.valueOf(Double.POSITIVE_INFINITY), answer("division", fractions).getData());
    }

    @Test
    public void refusesAMissingOrWrongParameter() throws Exception {
        WorkerFacade facade = new WorkerFacade();
        facade.init();
        try {
            // process without a parameter fails with a RuntimeException.
            facade.process();
            fail("process before setParameter");
        } catch (RuntimeException expected) {
        }
        try {
            // A String is refused because setParameter expects a buffer.
            facade.setParameter("not a buffer");
            fail("setParameter with a String");
        } catch (RuntimeException expected) {
        }
        try {
            // Data of a class the reader refuses ends in a ClassCastException inside setParameter,
            // which fits the returned exception object not being a Commuter.
            facade.setParameter(ByteBufferUtil.toBuffer(new Commuter("1.0", "echo", LocalDate.of(2026, 1, 1))));
            fail("setParameter with data of a class that is not read");
        } catch (ClassCastException expected) {
        }
    }
}
