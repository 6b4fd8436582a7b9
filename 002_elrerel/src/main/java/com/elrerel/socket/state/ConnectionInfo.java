package com.elrerel.socket.state;

import com.elrerel.socket.SocketServer;

public class ConnectionInfo {
    private String name = "";
    private String description = "";
    private SocketServer info = null;

    public String getName() {
        return name;
    }


    public void setSocketServer(SocketServer info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectedName() {
        return description;
    }

    public void setConnectedName(String description) {
        this.description = description;
    }

    public SocketServer getSocketServer() {
        return info;
    }
}
