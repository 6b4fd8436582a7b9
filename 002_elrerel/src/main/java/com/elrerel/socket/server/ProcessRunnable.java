/*
 * Runs a connection's queue-processing loop on the thread that executes it.
 */
package com.elrerel.socket.server;

class ProcessRunnable implements Runnable {
    final SocketConnection connection;

    ProcessRunnable(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.processQueue();
    }
}
