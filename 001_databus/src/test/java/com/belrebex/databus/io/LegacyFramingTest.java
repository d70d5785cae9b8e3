package com.belrebex.databus.io;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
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
}
