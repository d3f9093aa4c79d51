/*
 * Holds the caller's channel and token, fixed at construction; the tests check that both values
 * appear in request JSON bodies.
 */
package com.yc.syncclient;

/**
 * 调用者的身份：channel和token
 */
public class SyncClient
{

    private final String channel;

    private final String token;

    public SyncClient(final String channel, final String token)
    {
        this.channel = channel;
        this.token = token;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getToken()
    {
        return token;
    }
}
