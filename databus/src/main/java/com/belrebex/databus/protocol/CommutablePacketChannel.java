/*
 * Pairs a PacketChannel with a ByteBuffer in one mutable holder, so the two can be passed around
 * together; either field may be set through the constructor or later through the setters, and both
 * stay null after the no-argument constructor.
 */
package com.belrebex.databus.protocol;

import com.belrebex.databus.handler.PacketChannel;

import java.nio.ByteBuffer;

public class CommutablePacketChannel {
    private ByteBuffer byteBuffer;

    private PacketChannel packetChannel;

    public CommutablePacketChannel() {
    }

    /**
     * Both references are stored as given, without copying, so changes to the buffer's position or
     * contents by other holders are seen here.
     */
    public CommutablePacketChannel(PacketChannel packetChannel,
            ByteBuffer byteBuffer) {
        this.packetChannel = packetChannel;
        this.byteBuffer = byteBuffer;
    }

    public PacketChannel getPacketChannel() {
        return packetChannel;
    }

    public void setPacketChannel(PacketChannel packetChannel) {
        this.packetChannel = packetChannel;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

}
