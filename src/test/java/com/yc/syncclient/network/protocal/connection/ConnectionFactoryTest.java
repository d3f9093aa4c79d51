/*
 * Checks that ConnectionFactory returns a TcpConnection for TCP and null both for HTTP and for
 * getPushConnection.
 */
package com.yc.syncclient.network.protocal.connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionFactoryTest {

    @Test
    public void onlyTcpHasAConnection() {
        assertTrue(ConnectionFactory.getTcpConnection() instanceof TcpConnection);
        assertNull(ConnectionFactory.getConnection(ConnectionFactory.ConnectionType.HTTP));
        assertNull(ConnectionFactory.getPushConnection());
    }
}
