/*
 * Runs each kind of request against a SyncServer on a free loopback port and checks the replies.
 * The server echoes the request body, so a reply's JSON must equal the params plus channel and
 * token. The server is started, the ProtocalClientConstant globals are pointed at it and a daemon
 * SendThread is started once for the whole class. Reply collects async callbacks behind a latch.
 * The tests share these static settings and the static CommandQueue, so a test that changes one
 * must restore it.
 */
package com.yc.syncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.yc.syncclient.network.protocal.ProtocalClientConstant;
import com.yc.syncclient.network.protocal.common.CommandQueue;
import com.yc.syncclient.network.protocal.common.RequestCommand;
import com.yc.syncclient.network.protocal.common.SendThread;
import com.yc.syncclient.network.protocal.common.impl.AsyncComporessRequest;
import com.yc.syncclient.network.protocal.common.impl.AsyncRequest;
import com.yc.syncclient.network.protocal.common.impl.SyncComporessRequest;
import com.yc.syncclient.network.protocal.common.impl.SyncRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SyncServer;

/**
 * Each kind of request against the stand-in server, joined as a caller joins them.
 */
public class RequestTest {

    private static final int COMMAND = 3;

    private static SyncServer server;

    private static SendThread sendThread;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS pick a free port; getPort reads it back.
        server = new SyncServer(0);
        Thread accept = new Thread(server);
        // Daemon, so the accept loop cannot keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        // These static settings and Contants.syncClient must be set before any request is built or
        // sent.
        ProtocalClientConstant.SERVER_DOMAIN = InetAddress.getLoopbackAddress().getHostAddress();
        ProtocalClientConstant.SERVER_PORT = server.getPort();
        Contants.syncClient = new SyncClient("web", "t0k");
        startSendThread();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopSendThread();
        server.close();
    }

    private static void startSendThread() {
        sendThread = new SendThread();
        sendThread.setDaemon(true);
        sendThread.start();
    }

    private static void stopSendThread() throws InterruptedException {
        // stopIt comes first; interrupt then ends any interruptible wait the thread is in. join
        // gives up after 5000 ms.
        sendThread.stopIt();
        sendThread.interrupt();
        sendThread.join(5000);
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<String, Object>();
        // A non-ASCII value, three bytes in UTF-8, exercises the charset on both encode and
        // decode.
        params.put("name", "中");
        return params;
    }

    private static void assertReply(String json) {
        Map<String, Object> expected = params();
        expected.put("channel", "web");
        expected.put("token", "t0k");
        // Gson turns the JSON object into a Map of String values, so plain map equality works.
        assertEquals(expected, new Gson().fromJson(json, Map.class));
    }

    /**
     * Carries a callback's result from the callback thread to the test thread. Fields written
     * before countDown are visible once await returns.
     */
    private static class Reply {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String text;
        volatile int code;
        volatile String message;

        void receive(String text) {
            this.text = text;
            done.countDown();
        }

        void error(int code, String message) {
            this.code = code;
            this.message = message;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails the test after 10 s with no callback instead of hanging.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private static RequestCommand async(boolean compressed, Map<String, Object> params, final Reply reply) {
        if (compressed) {
            return new AsyncComporessRequest(COMMAND, params) {
                public void onReceive(String text) { reply.receive(text); }
                public void onError(int code, String message) { reply.error(code, message); }
            };
        }
        return new AsyncRequest(COMMAND, params) {
            public void onReceive(String text) { reply.receive(text); }
            public void onError(int code, String message) { reply.error(code, message); }
            // Only the plain variant overrides timeout, passing the code to error with a null
            // message; timerResendsThenTimesOut relies on this.
            protected void timeout(int code) { reply.error(code, null); }
        };
    }

    @Test
    public void syncRequestsReturnTheReply() {
        assertReply(new SyncRequest(COMMAND, params()).request());
        assertReply(new SyncComporessRequest(COMMAND, params()).request());
    }

    @Test
    public void asyncRequestsReachOnReceive() throws Exception {
        Reply plain = new Reply();
        Reply compressed = new Reply();
        async(false, params(), plain).request();
        async(true, params(), compressed).request();
        assertReply(plain.await().text);
        assertReply(compressed.await().text);
    }

    @Test
    public void stoppedSendThreadIsReplacedAndTimersLetTheJvmExit() throws Exception {
        // Stops the shared thread and starts a fresh one, then checks that a request still gets
        // its reply through the new thread.
        stopSendThread();
        startSendThread();
        Reply reply = new Reply();
        async(false, params(), reply).request();
        assertReply(reply.await().text);
        // Threads named "Timer-" (java.util.Timer's default naming) must be daemons, or they could
        // keep the JVM from exiting.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue(thread.getName(), !thread.getName().startsWith("Timer-") || thread.isDaemon());
        }
    }

    @Test
    public void serverErrorReachesOnErrorWithItsReason() throws Exception {
        Reply reply = new Reply();
        // With null params the server sees an empty body and answers error 500 with the reason
        // "empty message".
        async(false, null, reply).request();
        reply.await();
        assertEquals(ProtocalClientConstant.RequestCode.SERVER_ERROR, reply.code);
        assertEquals("empty message", reply.message);
    }

    @Test
    public void connectionFailure() throws Exception {
        int port;
        // Binding then closing the socket yields a loopback port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        ProtocalClientConstant.SERVER_PORT = port;
        try {
            Reply reply = new Reply();
            async(false, params(), reply).request();
            assertEquals(ProtocalClientConstant.RequestCode.CONNECTION_FAILD, reply.await().code);
            // A sync request that cannot connect returns null rather than throwing.
            assertNull(new SyncRequest(COMMAND, params()).request());
        } finally {
            // Restores the shared port so later tests reach the server again.
            ProtocalClientConstant.SERVER_PORT = server.getPort();
        }
    }

    @Test
    public void timerResendsThenTimesOut() throws Exception {
        Reply resent = new Reply();
        RequestCommand stale = async(false, params(), resent);
        // Planted as already sent once, 11000 ms ago. The timer must resend it, which brings
        // sendTimes to 2 and delivers a normal reply.
        stale.sendTimes = 1;
        stale.firstSendTime = stale.sendTime = System.currentTimeMillis() - 11000;
        CommandQueue.addProcessingCommand(stale);
        assertReply(resent.await().text);
        assertEquals(2, stale.sendTimes);

        Reply expired = new Reply();
        RequestCommand sentThrice = async(false, params(), expired);
        // Sent three times and 31000 ms old, this command is not resent. It ends in onError with
        // TIME_OUT through the timeout override.
        sentThrice.sendTimes = 3;
        sentThrice.firstSendTime = sentThrice.sendTime = System.currentTimeMillis() - 31000;
        CommandQueue.addProcessingCommand(sentThrice);
        assertEquals(ProtocalClientConstant.RequestCode.TIME_OUT, expired.await().code);
    }
}
