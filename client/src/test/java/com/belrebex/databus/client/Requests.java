package com.belrebex.databus.client;

import com.belrebex.databus.protocol.Commuter;
import com.belrebex.databus.util.ByteBufferUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Builds requests and reads replies as a client of the databus does.
 */
public class Requests {

    public static ByteBuffer request(String type, Serializable data) {
        return ByteBufferUtil.toBuffer(new Commuter("1.0", type, data));
    }

    /** The data of the reply's Commuter, or the object answered in its place. */
    public static Object answer(ByteBuffer reply) {
        Object answer = ByteBufferUtil.toObject(reply);
        return answer instanceof Commuter ? ((Commuter) answer).getData() : answer;
    }
}
