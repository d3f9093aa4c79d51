/*
 * Background sender: a daemon Timer calls CommandQueue.checkProcessingCommand every 10 ms. run
 * loops taking requests from CommandQueue, marking each as processing, counting the send, writing
 * it over the TCP connection and then removing it from the processing list. The static isRunning
 * flag keeps a later thread from entering the loop while one runs. stopIt takes effect only after
 * the blocking take returns.
 */
package com.yc.syncclient.network.protocal.common;

import com.yc.syncclient.network.protocal.connection.Connection;
import com.yc.syncclient.network.protocal.connection.ConnectionFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SendThread extends Thread {

    private static Logger logger = Logger.getLogger(SendThread.class);

    /**
     * Static and shared by all instances. While one thread runs, a later thread only logs and
     * returns.
     */
    public static boolean isRunning = false;

    private boolean canRun = true;

    /**
     * Timer(true) runs as a daemon, so it does not keep the JVM alive; its task is scheduled in
     * the constructor, before start is called.
     */
    private final Timer timer = new Timer(true);

    public void stopIt() {
        this.canRun = false;
    }

    public SendThread() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CommandQueue.checkProcessingCommand();
            }
        }, 10, 10);
    }

    @Override
    public void run() {
        // Locks only this instance, so the lock itself does not exclude other SendThread
        // instances.
        synchronized (this) {
            if (!isRunning) {

                logger.debug("Request Thread start");
                while (canRun) {
                    try {
                        isRunning = true;
                        RequestCommand reqCommand = CommandQueue.getCommand();
                        CommandQueue.addProcessingCommand(reqCommand);
                        reqCommand.addSendTimes();
                        Connection conn = ConnectionFactory.getTcpConnection();
                        conn.writeCommand(reqCommand);
                        // Reached only after a successful write; if writeCommand throws, the
                        // request stays in processingCommand for the timer's resend or timeout
                        // check.
                        CommandQueue.removeProcessCommand(reqCommand);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
                isRunning = false;
            } else {
                logger.debug("Request Thread is started.");
            }
        }
        // The timer is cancelled on both exit paths, including when the thread returns because
        // another one is already running.
        timer.cancel();
    }
}
