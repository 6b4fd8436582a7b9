/*
 * Runs a connection's receive loop on the thread that executes it.
 */
package com.elrerel.socket.server;

class ReceiveRunnable implements Runnable {
    final SocketConnection connection;

    ReceiveRunnable(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.receiveLoop();
    }
}
