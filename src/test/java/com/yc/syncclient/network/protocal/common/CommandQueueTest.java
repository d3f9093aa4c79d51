/*
 * Checks that CommandQueue.addQueue skips a request that isEqual matches against one already
 * waiting or one in the processing list. Distinct requests still come out of getCommand in the
 * order they were added.
 */
package com.yc.syncclient.network.protocal.common;

import static org.junit.Assert.assertSame;

import com.yc.syncclient.network.protocal.common.impl.AsyncRequest;

import org.junit.Test;

public class CommandQueueTest {

    /** Equal to any request with the same command. */
    private static class SameCommand extends AsyncRequest {
        SameCommand(int command) {
            super(command, null);
        }

        @Override
        public void onReceive(String message) {
        }

        @Override
        public void onError(int code, String message) {
        }

        @Override
        public boolean isEqual(RequestCommand other) {
            // Compares only the command field, so any two instances with the same number count as
            // duplicates.
            return other.command == command;
        }
    }

    @Test(timeout = 5000)
    public void equalRequestIsNotQueuedTwice() throws Exception {
        SameCommand waiting = new SameCommand(1);
        CommandQueue.addQueue(waiting);
        CommandQueue.addQueue(new SameCommand(1));
        SameCommand sending = new SameCommand(2);
        // Marked as sent once before it goes into the processing list.
        sending.addSendTimes();
        CommandQueue.addProcessingCommand(sending);
        CommandQueue.addQueue(new SameCommand(2));
        SameCommand other = new SameCommand(3);
        CommandQueue.addQueue(other);

        // The second SameCommand(1) matched the waiting one and SameCommand(2) matched the
        // processing one; both were dropped, so only waiting and then other come out.
        assertSame(waiting, CommandQueue.getCommand());
        assertSame(other, CommandQueue.getCommand());
        // Clears the static processing list so this entry does not reach later tests or the timer.
        CommandQueue.removeProcessCommand(sending);
    }
}
