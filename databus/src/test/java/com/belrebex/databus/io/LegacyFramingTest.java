package com.belrebex.databus.io;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

public class LegacyFramingTest {

    @Test
    public void framesAnObjectAndReadsItBack() throws Exception {
        int[] sent = new int[] { -1, 5 };
        ByteBuffer framed = ByteBufferOutputStream.object2ByteBuffer(sent);
        byte[] all = new byte[framed.limit()];
        framed.get(all);

        SimpleProtocolDecoder decoder = new SimpleProtocolDecoder();
        assertNull(decoder.decode(ByteBuffer.wrap(Arrays.copyOfRange(all, 0, 10))));
        ByteBuffer packet = decoder.decode(ByteBuffer.wrap(Arrays.copyOfRange(all, 10, all.length)));
        assertNotNull(packet);

        assertArrayEquals(sent, (int[]) ByteBufferInputStream.byteBuffer2Object(packet));
        // the 0xFF bytes of -1 read as 255, not as the end of the stream
        assertArrayEquals(sent, (int[]) new ObjectInputStream(new ByteBufferInputStream(packet)).readObject());
    }

    /** Frame the object, decode the frame in one read and read the object back. */
    private static Object roundTrip(Object sent) throws Exception {
        return ByteBufferInputStream.byteBuffer2Object(
                new SimpleProtocolDecoder().decode(ByteBufferOutputStream.object2ByteBuffer(sent)));
    }

    @Test
    public void framesAndReadsBackAroundTheEdgesOfItsBuffers() throws Exception {
        // a read that ends in the end flag before a length can have come
        assertNull(new SimpleProtocolDecoder().decode(ByteBuffer.wrap(new byte[] { SimpleProtocolDecoder.STX, SimpleProtocolDecoder.ETX })));

        // the end flag as data in the last slot of the decoder's buffer
        byte[] flags = new byte[12000];
        Arrays.fill(flags, SimpleProtocolDecoder.ETX);
        assertArrayEquals(flags, (byte[]) roundTrip(flags));

        // data that leaves less room than the length and end flag take
        byte[] sent = new byte[10210];
        assertArrayEquals(sent, (byte[]) roundTrip(sent));

        // a class outside java.lang, java.util, java.io and com.belrebex is not read
        assertNull(roundTrip(LocalDate.of(2026, 1, 1)));
    }
}
