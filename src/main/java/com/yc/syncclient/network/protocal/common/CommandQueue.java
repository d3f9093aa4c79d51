/*
 * Static request scheduler shared by the whole client: waitingCommand is a blocking FIFO of
 * requests to send, and processingCommand holds the requests currently being written. addQueue
 * drops a request when isEqual matches one already waiting or processing, and getCommand blocks
 * until a request is available. SendThread moves each request it takes into processingCommand
 * while writing it. checkProcessingCommand, which SendThread's timer runs periodically, puts
 * requests that are due for a resend back on the queue and times out those past their window.
 */
package com.yc.syncclient.network.protocal.common;

import com.yc.syncclient.network.protocal.ProtocalClientConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandQueue
{

    /**
     * Unbounded LinkedBlockingQueue, so add never blocks and take waits while the queue is empty.
     */
    private static BlockingQueue<RequestCommand> waitingCommand = new LinkedBlockingQueue<RequestCommand>();

    /**
     * Plain ArrayList; every access in this class synchronizes on the list itself.
     */
    private static List<RequestCommand> processingCommand = new ArrayList<RequestCommand>();

    /**
     * Guards the duplicate scan over waitingCommand; processingCommand uses its own monitor
     * instead.
     */
    private final static Lock lock = new ReentrantLock();

    /**
     * 把Command插入到请求队列末尾
     *
     * @param reqCommand reqCommand
     */
    public static void addQueue(final RequestCommand reqCommand)
    {
        boolean isExist = false;
        lock.lock();
        try
        {
            //重复插入判断
            Iterator<RequestCommand> existCommandIter = waitingCommand.iterator();
            RequestCommand existCommand = null;
            while (existCommandIter.hasNext())
            {
                existCommand = existCommandIter.next();
                // The base RequestCommand.isEqual always returns false, so unless a subclass
                // overrides it nothing counts as a duplicate.
                isExist = reqCommand.isEqual(existCommand);
                if (isExist)
                {
                    break;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        if (!isExist)
        {
            // Reached only when no waiting request matched, so a matching request that is still
            // being processed also blocks the add.
            synchronized (processingCommand)
            {
                for (int i = 0; i < processingCommand.size(); i++)
                {
                    RequestCommand existCommand = processingCommand.get(i);
                    isExist = reqCommand.isEqual(existCommand);
                    if (isExist)
                    {
                        break;
                    }
                }
            }
        }

        if (!isExist)
        {
            waitingCommand.add(reqCommand);
        }
    }

    /**
     * 从命令队列取得下一个请求
     *
     * @return RequestCommand
     * @throws Exception 异常
     */
    public static RequestCommand getCommand() throws Exception
    {
        return waitingCommand.take();
    }

    /**
     * 正在处理中的请求
     *
     * @param reqCommand 命令
     */
    public static void addProcessingCommand(final RequestCommand reqCommand)
    {
        synchronized (processingCommand)
        {
            processingCommand.add(reqCommand);
        }
    }

    public static void removeProcessCommand(final RequestCommand reqCommand)
    {
        synchronized (processingCommand)
        {
            processingCommand.remove(reqCommand);
        }
    }

    public static void checkProcessingCommand()
    {
        synchronized (processingCommand)
        {
            // Iterates backwards so that remove(i) does not shift the entries still to be visited.
            for (int i = processingCommand.size() - 1; i >= 0; i--)
            {
                RequestCommand reqCommand = processingCommand.get(i);
                // Resend is checked before timeout: a request sent fewer than 3 times whose last
                // send is over 10 s old is re-queued even past its 30 s window. With sendTimes 3
                // and a first send 31 s ago, the check falls through to the timeout branch.
                if (reqCommand.isNeedResendCommand())
                {
                    // The request is removed first so that addQueue's duplicate scan of
                    // processingCommand does not find it; addQueue re-enters this monitor, which
                    // Java allows because monitors are reentrant.
                    processingCommand.remove(i);
                    addQueue(reqCommand);
                }
                else if (reqCommand.isTimeout())
                {
                    // The base timeout hook does nothing; subclasses override it to react to
                    // TIME_OUT.
                    reqCommand.timeout(ProtocalClientConstant.RequestCode.TIME_OUT);
                    processingCommand.remove(i);
                }
            }
        }
    }
}
