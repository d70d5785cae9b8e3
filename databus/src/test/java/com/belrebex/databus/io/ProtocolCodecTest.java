/*
 * Checks the frame codecs. A small payload becomes one undivided frame with a fixed head and a
 * trailing end flag, and a large payload is split over several frames. decode must rebuild the
 * payload whether the frames come in small pieces, all in one buffer, or one payload after another
 * through the same codec. decodeInPieces feeds frames the way a channel reads them and fails if a
 * result appears before the last piece.
 */
package com.belrebex.databus.io;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolCodecTest {

    /**
     * Copying from a duplicate leaves the buffer's own position alone, so a frame can still be
     * decoded or compared afterwards.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.duplicate().get(b);
        return b;
    }

    /** Decode the frames as a channel reads them: pieces of the given size, each from position 0. */
    private static byte[] decodeInPieces(ProtocolCodec codec, ByteBuffer[] frames, int pieceSize) throws Exception {
        ByteBuffer result = null;
        for (int f = 0; f < frames.length; f++) {
            byte[] frame = bytes(frames[f]);
            // Each piece is wrapped from position 0, and the last piece may be short: a 10 byte
            // frame with pieceSize 3 gives pieces of 3, 3, 3 and 1.
            for (int i = 0; i < frame.length; i += pieceSize) {
                // This check runs before each decode call, so any earlier call that returned a
                // whole payload fails the test.
                assertNull("whole before the last piece", result);
                result = codec.decode(ByteBuffer.wrap(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + pieceSize))));
            }
        }
        assertNotNull(result);
        return bytes(result);
    }

    @Test
    public void framesAndUnframesAPayload() throws Exception {
        ProtocolCodecFacade codec = new ProtocolCodecFacade();
        byte[] payload = "payload".getBytes("UTF-8");
        ByteBuffer[] frames = codec.encode(ByteBuffer.wrap(payload));
        assertEquals(1, frames.length);
        ByteBuffer frame = frames[0];
        assertEquals(AbstractProtocolCodec.STX, frame.get(0));
        assertEquals(AbstractProtocolCodec.UNDIVIDED_FLAG, frame.get(1));
        // For this single frame the ints at offsets 2 and 6 hold 1 and 0, and the int at 10 holds
        // the data length, 7 for "payload".
        assertEquals(1, frame.getInt(2));
        assertEquals(0, frame.getInt(6));
        assertEquals(payload.length, frame.getInt(10));
        assertEquals(AbstractProtocolCodec.ETX, frame.get(frame.limit() - 1));
        assertArrayEquals(payload, bytes(codec.decode(frame)));

        // The ACK buffer decodes to the three bytes 0, 1, 0.
        assertArrayEquals(new byte[] { 0, 1, 0 }, bytes(new ProtocolCodecFacade().decode(AbstractProtocolCodec.getACKBuffer())));
    }

    @Test
    public void splitsAPayloadOverTwoMiBAndPutsItTogetherFromPieces() throws Exception {
        // Two full 2 MiB frames plus 1000 bytes gives 3 frames, and the last one has a zero-based
        // SEQ of 2 and a data length of 1000. Filling with i * 31 makes misplaced bytes show up.
        byte[] payload = new byte[2 * 2097152 + 1000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        ProtocolCodecFacade codec = new ProtocolCodecFacade();
        ByteBuffer[] frames = codec.encode(ByteBuffer.wrap(payload));
        assertEquals(3, frames.length);
        PacketProperties last = new PacketProperties(frames[2]);
        assertTrue(last.isDivided());
        assertEquals(2, last.getSEQ());
        assertEquals(3, last.getTotalPacketNumber());
        assertEquals(1000, last.getDataLength());

        // 3000 byte pieces end in the middle of the data and straddle frame ends.
        assertArrayEquals(payload, decodeInPieces(codec, frames, 3000));
        // the same codec, as a channel keeps it, takes the next payload
        assertArrayEquals(payload, decodeInPieces(codec, frames, 7));
        byte[] small = new byte[] { 9, 8, 7 };
        assertArrayEquals(small, decodeInPieces(codec, codec.encode(ByteBuffer.wrap(small)), 2));
        // A frame made by the facade is decoded by UndividableProtocolCodec; a 3 byte payload is a
        // single undivided frame.
        assertArrayEquals(small, decodeInPieces(new UndividableProtocolCodec(), codec.encode(ByteBuffer.wrap(small)), 5));

        // all three frames in one read
        ByteBuffer oneRead = ByteBuffer.allocate(payload.length + 3 * AbstractProtocolCodec.TOTOL_FLAGS_LENGTH);
        // Each frame is put from a duplicate so that frames stays unconsumed; the buffer was sized
        // for the payload plus one set of flags per frame.
        for (int f = 0; f < frames.length; f++) {
            oneRead.put(frames[f].duplicate());
        }
        // flip sets the limit to the bytes written and the position to 0, so decode sees all three
        // frames.
        oneRead.flip();
        assertArrayEquals(payload, bytes(codec.decode(oneRead)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void packetPropertiesRefuseABufferShorterThanTheHead() {
        // The buffer is one byte shorter than the head.
        new PacketProperties(ByteBuffer.allocate(AbstractProtocolCodec.DATA_START_INDEX - 1));
    }
}
