package com.belrebex.databus.handler;

import java.nio.ByteBuffer;

/**
 * Told by a PacketChannel, on its selector thread, of what happens to it.
 */
public interface PacketChannelListener {

    /** A whole payload arrived; reading stops until resumeReading. */
    void packetArrived(PacketChannel channel, ByteBuffer packet);

    /** A buffer given to sendPacket has been written out whole. */
    void packetSent(PacketChannel channel, ByteBuffer packet);

    /** Reading or writing failed; the channel is closed. */
    void socketException(PacketChannel channel, Exception cause);

    /** The remote host closed the connection; the channel is closed. */
    void socketDisconnected(PacketChannel channel);
}
