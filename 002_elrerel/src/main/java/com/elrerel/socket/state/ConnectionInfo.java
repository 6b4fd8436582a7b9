/*
 * Holds a name, a connected peer's name and a SocketServer reference. The names start as empty
 * strings and the server as null until set; there is no validation or synchronization.
 */
package com.elrerel.socket.state;

import com.elrerel.socket.SocketServer;

public class ConnectionInfo {
    private String name = "";
    private String connectedName = "";
    private SocketServer socketServer = null;

    public String getName() {
        return name;
    }


    public void setSocketServer(SocketServer socketServer) {
        this.socketServer = socketServer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public SocketServer getSocketServer() {
        return socketServer;
    }
}
