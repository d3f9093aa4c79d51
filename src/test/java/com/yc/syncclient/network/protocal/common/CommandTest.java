/*
 * Checks request frame layout and response parsing byte by byte. A request frame is a 4-byte total
 * length, 1-byte version, 2-byte command, 4-byte rid, 4-byte body byte count and then the body. A
 * response has the same first three fields, then a 2-byte error code: 13 header bytes. After it
 * comes a body with a 4-byte count, or an error reason with a 2-byte count.
 */
package com.yc.syncclient.network.protocal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.yc.syncclient.Contants;
import com.yc.syncclient.SyncClient;
import com.yc.syncclient.network.protocal.ProtocalClientConstant;
import com.yc.syncclient.network.protocal.common.impl.SyncComporessRequest;
import com.yc.syncclient.network.protocal.common.impl.SyncRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CommandTest {

    private Map<String, Object> params;

    @Before
    public void setUp() {
        Contants.syncClient = new SyncClient("web", "t0k");
        params = new HashMap<String, Object>();
        params.put("name", "中");
    }

    private Map<?, ?> expectedJson() {
        Map<String, Object> expected = new HashMap<String, Object>(params);
        expected.put("channel", "web");
        expected.put("token", "t0k");
        return expected;
    }

    @Test
    public void requestFrameHasHeaderAndByteCountedBody() throws Exception {
        // 0x0102 has different high and low bytes; Command.getCommand returns just the low byte,
        // 0x02, as asserted below.
        SyncRequest request = new SyncRequest(0x0102, params);
        byte[] frame = request.getRequestByte();
        ByteBuffer buf = ByteBuffer.wrap(frame);

        // ByteBuffer reads big-endian by default, the same order CommandUtil writes.
        assertEquals(frame.length, buf.getInt(0));
        assertEquals(1, buf.get(4));
        assertEquals(0x0102, buf.getShort(5));
        assertEquals(0x02, Command.getCommand(frame));
        assertEquals(request.rid, buf.getInt(7));
        int count = buf.getInt(11);
        // The header is 4+1+2+4+4 = 15 bytes, so the count covers exactly the rest of the frame.
        assertEquals(frame.length - 15, count);
        String json = new String(frame, 15, count, StandardCharsets.UTF_8);
        // The count is in bytes: "中" is one char but three UTF-8 bytes, so the JSON string is
        // shorter than count.
        assertTrue("中 is 3 bytes", json.length() < count);
        assertEquals(expectedJson(), new Gson().fromJson(json, Map.class));
    }

    @Test
    public void compressedBodyIsGzipOfTheJson() throws Exception {
        byte[] frame = new SyncComporessRequest(7, params).getRequestByte();
        int count = ByteBuffer.wrap(frame).getInt(11);
        assertEquals(frame.length - 15, count);
        // The body after the 15-byte header must be the gzip of the same JSON that the plain
        // request sends.
        String json = Command.decompress(Arrays.copyOfRange(frame, 15, frame.length));
        assertEquals(expectedJson(), new Gson().fromJson(json, Map.class));
    }

    /**
     * claimedLength is written as given rather than computed, so a test can build a frame whose
     * length field lies.
     */
    private static byte[] response(int claimedLength, int errorCode, byte[] body) {
        ByteBuffer buf = ByteBuffer.allocate(13 + body.length);
        buf.putInt(claimedLength).put((byte) 1).putShort((short) 9).putInt(42).putShort((short) errorCode).put(body);
        return buf.array();
    }

    /**
     * countSize 4 prefixes an int count, any other size a short count.
     */
    private static byte[] counted(int countSize, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(countSize + bytes.length);
        (countSize == 4 ? buf.putInt(bytes.length) : buf.putShort((short) bytes.length)).put(bytes);
        return buf.array();
    }

    @Test
    public void responseParsing() {
        ResponseCommand shortPacket = new ResponseCommand(false, true);
        // 12 bytes is shorter than the 13-byte header, so parse leaves body null.
        shortPacket.parse(new byte[12]);
        assertNull(shortPacket.body);

        // The frame claims 40 bytes but holds 13+5 = 18. parse rejects it, so errorCode stays 0
        // although 500 was written.
        byte[] truncated = response(40, ProtocalClientConstant.RequestCode.SERVER_ERROR, counted(2, "bad"));
        ResponseCommand tooLong = new ResponseCommand(false, true);
        tooLong.parse(truncated);
        assertEquals(0, tooLong.errorCode);
        assertNull(tooLong.body);

        byte[] ok = counted(4, "ok 中");
        ResponseCommand success = new ResponseCommand(false, true);
        // "ok 中" is 3+3 = 6 bytes; with its 4-byte count the body is 10 bytes, so the claimed
        // length is 23 and matches.
        success.parse(response(13 + ok.length, 0, ok));
        assertEquals(9, success.command);
        assertEquals(42, success.rid);
        assertEquals("ok 中", success.getBody());

        // Received bytes parsed before any request command is attached.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stderr is captured to show that the one-argument constructor parses without printing an
        // exception.
        System.setErr(new PrintStream(printed));
        try {
            assertEquals("ok 中", new ResponseCommand(response(13 + ok.length, 0, ok)).getBody());
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));

        // "empty message" is 13 bytes; with its 2-byte count the frame is 13+15 = 28 bytes.
        byte[] reason = counted(2, "empty message");
        ResponseCommand error = new ResponseCommand(false, true);
        error.parse(response(13 + reason.length, ProtocalClientConstant.RequestCode.SERVER_ERROR, reason));
        assertTrue(error.isErrorResult());
        assertEquals(ProtocalClientConstant.RequestCode.SERVER_ERROR, error.errorCode);
        assertEquals("empty message", error.errorReason);
    }
}
