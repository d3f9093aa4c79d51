/*
 * Example caller: sends its key=value parameters through the four kinds of request and prints each
 * reply. Run against the stand-in server as the README shows.
 */
import com.yc.syncclient.Contants;
import com.yc.syncclient.SyncClient;
import com.yc.syncclient.network.protocal.ProtocalClientConstant;
import com.yc.syncclient.network.protocal.common.SendThread;
import com.yc.syncclient.network.protocal.common.impl.AsyncComporessRequest;
import com.yc.syncclient.network.protocal.common.impl.AsyncRequest;
import com.yc.syncclient.network.protocal.common.impl.SyncComporessRequest;
import com.yc.syncclient.network.protocal.common.impl.SyncRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncExample {

    /**
     * Command number shared by all four requests.
     */
    static final int COMMAND = 1;

    /**
     * Counted down once by each of the two async requests, from either callback, so main can wait
     * for both.
     */
    static final CountDownLatch callbacks = new CountDownLatch(2);

    static void reply(String kind, String text) {
        System.out.println(kind + ": " + text);
        callbacks.countDown();
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the host and args[1] the port. These static settings must be in place before
        // any request is built.
        ProtocalClientConstant.SERVER_DOMAIN = args[0];
        ProtocalClientConstant.SERVER_PORT = Integer.parseInt(args[1]);
        // Contants.syncClient must be set before any request.
        Contants.syncClient = new SyncClient("example", "example-token");
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 2; i < args.length; i++) {
            // Limit 2 keeps later '=' signs in the value, so "a=b=c" gives key "a" and value
            // "b=c". An argument with no '=' maps to an empty string.
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        new SendThread().start();

        // Each request gets its own copy of params so the four bodies do not affect each other.
        // request() blocks and returns the reply text.
        System.out.println("sync: " + new SyncRequest(COMMAND, new HashMap<>(params)).request());
        System.out.println("sync compressed: " + new SyncComporessRequest(COMMAND, new HashMap<>(params)).request());
        // The async forms return from request() at once; the reply arrives later in onReceive or
        // onError.
        new AsyncRequest(COMMAND, new HashMap<>(params)) {
            public void onReceive(String text) { reply("async", text); }
            public void onError(int code, String message) { reply("async error " + code, message); }
        }.request();
        new AsyncComporessRequest(COMMAND, new HashMap<>(params)) {
            public void onReceive(String text) { reply("async compressed", text); }
            public void onError(int code, String message) { reply("async compressed error " + code, message); }
        }.request();

        // await gives false if fewer than two callbacks came within 30 s. The program still exits.
        if (!callbacks.await(30, TimeUnit.SECONDS)) {
            System.out.println("no reply within 30 s");
        }
        // SendThread is not a daemon thread.
        System.exit(0);
    }
}
