/*
 * Serves one WebSocket client accepted from a given ServerSocket and turns its frames into Handler
 * messages. start launches two threads. The receive thread accepts the client, performs the
 * handshake, reads bytes and splits them into frames, queuing the raw frame of each final one. The
 * process thread polls that queue, unmasks each frame through PayloadDecoder and dispatches on a
 * one-byte command. The queue and its counter are guarded by a lock on the queue, and three
 * volatile flags let stop or a disconnect end both loops.
 */
package com.elrerel.socket.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrerel.base.Logger;
import com.elrerel.base.Utils;
import com.elrerel.socket.codec.PayloadDecoder;
import com.elrerel.socket.handshake.WebSocketHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Queue;

public class SocketConnection {
    private static final String TAG = SocketConnection.class.getName();
    /**
     * The three flags are written by stop and sendDisconnectMsg from whichever thread calls them
     * and read by the worker loops, hence volatile. receiving ends receiveLoop, parsing ends the
     * frame loop in parseFrames, and running ends processQueue.
     */
    private volatile boolean receiving = true;
    private volatile boolean parsing = true;
    private volatile boolean running = true;
    private ServerSocket serverSocket = null;
    private Handler handler;
    /**
     * Holds one byte[] per complete final frame: header, mask key and still-masked payload. Every
     * offer and poll happens inside synchronized (dataQueue), because two threads use it.
     */
    private Queue dataQueue;

    private Thread receiveThread = null;
    private Thread processThread = null;
    private Socket clientSocket = null;
    /**
     * Tracks the queue length so processQueue can see an idle queue without taking the lock. It
     * changes only under the lock, next to offer and poll.
     */
    private volatile int queueSize = 0;
    /** The start of a frame whose rest has not been read yet. */
    private byte[] pending = new byte[0];

    public SocketConnection(Handler handler, ServerSocket serverSocket) {
        this.handler = handler;
        this.serverSocket = serverSocket;
        this.dataQueue = new LinkedList();
    }

    /**
     * Splits one read buffer into frames. For each frame it copies the header, optional 4-byte
     * mask key and payload into validData, computes needed as the full frame size, and advances
     * start. Example: bytes 0x81 0x85, a 4-byte key and 5 payload bytes give FIN 1, mask 1,
     * payloadLen 5 and needed 5 + 6 = 11. start then moves to 11, where the next frame begins.
     */
    private void parseFrames(byte[] transferDatas) {
        int totalLen = transferDatas.length;
        int start = 0;
        int left = totalLen;
        while (parsing && start < totalLen) {
            // Copies the unparsed tail, so every offset below is relative to the current frame's
            // first byte.
            byte[] temp = new byte[left];
            for (int i = 0; i < left; i++) {
                temp[i] = transferDatas[i + start];
            }

            // Sized for the largest frame accepted. The short form tops out at 125 payload bytes
            // plus 6 header bytes, and the checks below cap the 16-bit and 64-bit forms at 248 and
            // 242 payload bytes.
            byte[] validData = new byte[256];
            int tempLength = 0;
            int needed = 0;

            //提取 head的两个字节
            for (int i = 0; i < 2 && temp.length >= 2; i++) {
                validData[tempLength++] = temp[i];
            }
            byte FIN = (byte) ((validData[0] >> 7) & 1);
            //提取mask1位
            byte mask = (byte) ((validData[1] >> 7) & 1);
            //提取payloadLen7位
            int payloadLen = (validData[1] & 0x7F);
            // A 7-bit value of 0–125 is the payload size itself. The header is 2 bytes, plus 4
            // when a mask key follows.
            if (payloadLen >= 0 && payloadLen < 126) {
                needed = payloadLen + (mask == 1 ? 6 : 2);
                //提取mask key
                if (mask == 1) {
                    for (int i = 0; i < 4 && temp.length >= 6; i++) {
                        validData[tempLength++] = temp[i + 2];
                    }
                    for (int i = 0; i < payloadLen && temp.length >= payloadLen + 6; i++) {
                        //提取数据
                        validData[tempLength++] = temp[i + 6];
                    }
                } else {
                    for (int i = 0; i < payloadLen && temp.length >= payloadLen + 2; i++) {
                        validData[tempLength++] = temp[i + 2];
                    }
                }
            } else if (payloadLen == 126) {
                for (int i = 0; i < 2 && temp.length >= 4; i++) {
                    validData[tempLength++] = temp[i + 2];
                }
                //提取payloadLen16位
                int length = Utils.bytesToShort(validData, 2) & 0xffff;
                // A length over 248 would not fit in validData beside the 8 header bytes. The
                // connection is reported closed instead.
                if (length < 0 || length > validData.length - 8) {
                    Logger.e(TAG, "frame length out of range: " + length);
                    sendDisconnectMsg();
                    return;
                }
                needed = length + (mask == 1 ? 8 : 4);
                if (mask == 1) {
                    //提取mask key
                    for (int i = 0; i < 4 && temp.length >= 8; i++) {
                        validData[tempLength++] = temp[i + 4];
                    }
                    for (int i = 0; i < length && temp.length >= length + 8; i++) {
                        //提取数据
                        validData[tempLength++] = temp[i + 8];
                    }
                } else {
                    for (int i = 0; i < length && temp.length >= length + 4; i++) {
                        //提取数据
                        validData[tempLength++] = temp[i + 4];
                    }
                }
            } else if (payloadLen == 127) {
                for (int i = 0; i < 8 && temp.length >= 10; i++) {
                    validData[tempLength++] = temp[i + 2];
                }
                //提取payloadLen64位
                long frameLength = Utils.bytesToLong(validData, 2);
                if (frameLength < 0 || frameLength > validData.length - 14) {
                    Logger.e(TAG, "frame length out of range: " + frameLength);
                    sendDisconnectMsg();
                    return;
                }
                int length = (int) frameLength;
                needed = length + (mask == 1 ? 14 : 10);
                //提取mask key
                if (mask == 1) {
                    for (int i = 0; i < 4 && temp.length >= 14; i++) {
                        validData[tempLength++] = temp[i + 10];
                    }
                    for (int i = 0; i < length && temp.length >= length + 14; i++) {
                        //提取数据
                        validData[tempLength++] = temp[i + 14];
                    }
                } else {
                    for (int i = 0; i < length && temp.length >= length + 10; i++) {
                        validData[tempLength++] = temp[i + 10];
                    }
                }
            }
            if (temp.length < needed) {
                // The rest of this frame comes with the next read.
                pending = temp;
                return;
            }
            Logger.i(TAG, "4 temp len: " + tempLength + " and data: " + Utils.byte2int2String(validData, tempLength));

            // Only frames with FIN set are queued. A non-final fragment is consumed and dropped.
            if (FIN == 1) {
                synchronized (dataQueue) {
                    dataQueue.offer(validData);
                    queueSize++;
                }
            }
            // An unmasked frame is still queued above when FIN is set. sendDisconnectMsg then
            // clears parsing, so the loop stops after this frame.
            if (mask == 0) {
                Logger.e(TAG, "client mask is 0");
                sendDisconnectMsg();
            }
            // Every copy ran at this point, so tempLength equals needed and start lands on the
            // next frame's first byte.
            start += tempLength;
            left = left - tempLength;
        }
    }

    /**
     * A first byte of 0 reports a disconnect, and 1 reports a connect with the client's address;
     * both go out as what 1 with the local port. Empty data reads as -1 and is only logged.
     */
    private void handleConnectCmd(byte[] cmdData) {
        Logger.d(TAG, "processConnectCmd");
        byte connect = cmdData.length > 0 ? cmdData[0] : -1;
        if (connect == 0) {
            Message msg = new Message();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putBoolean("connect", false);
            data.putInt("port", serverSocket.getLocalPort());
            msg.obj = data;
            handler.sendMessage(msg);
        } else if (connect == 1) {
            String clientIpAdd = "";
            // clientSocket is set by receiveLoop before any frame can be queued, so it is present
            // when this runs.
            InetAddress inetAddress = clientSocket.getInetAddress();
            if (inetAddress != null) {
                clientIpAdd = inetAddress.getHostAddress();
                Logger.v(TAG, "clientIpAdd " + clientIpAdd);
            }
            Message msg = new Message();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putBoolean("connect", true);
            data.putInt("port", serverSocket.getLocalPort());
            data.putString("clientIpAdd", clientIpAdd);
            msg.obj = data;
            handler.sendMessage(msg);
        } else {
            Logger.e(TAG, "data error");
        }
    }

    /**
     * Stops all three loops and sends the same what 1, connect=false Bundle as a disconnect
     * command. It may run on either worker thread.
     */
    private void sendDisconnectMsg() {
        Logger.d(TAG, "sendDisconnectMsg");
        receiving = false;
        parsing = false;
        running = false;
        Message msg = new Message();
        msg.what = 1;
        Bundle data = new Bundle();
        data.putBoolean("connect", false);
        data.putInt("port", serverSocket.getLocalPort());
        msg.obj = data;
        handler.sendMessage(msg);

    }

    private void handlePulse(byte[] pulseData) {

    }

    /**
     * Creates the thread only once, so repeated calls only set the flag.
     */
    private void startReceiveThread() {
        receiving = true;
        if (receiveThread == null) {
            receiveThread = new Thread(new ReceiveRunnable(this), "recieveTVHelperDataProcess");
            receiveThread.start();
        }
    }

    private void handleUserData(byte[] userData) {

    }

    /**
     * The outer loop runs until receiving is false. One pass accepts a client if none is held and
     * handshakes, then reads until end of stream. After a disconnect message the flag is false, so
     * the next pass returns.
     */
    final void receiveLoop() {
        while (true) {
            if (!receiving) return;

            try {
                Logger.v(TAG, "doRecieveDataProcessing begin");
                if (!serverSocket.isClosed()) {
                    int firstByte;
                    Logger.i(TAG, "serverSocket is connected");
                    // clientSocket stays set after the first accept, so later passes read from it
                    // instead of accepting again.
                    if (clientSocket == null) {
                        clientSocket = serverSocket.accept();
                        Logger.v(TAG, "socket is connected");
                        //握手
                        WebSocketHandshake handshaker = new WebSocketHandshake(clientSocket.getInputStream(), clientSocket.getOutputStream());
                        try {
                            handshaker.handshake();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "connect NoSuchAlgorithmException");
                            sendDisconnectMsg();
                        }
                    }
                    InputStream is = clientSocket.getInputStream();
                    // read() blocks for one byte, then the available() bytes are taken in one
                    // read. A buffer can therefore hold part of a frame or several frames.
                    while ((firstByte = is.read()) != -1) {
                        int readCount = is.available();
                        // The layout is pending bytes, then the first byte, then readCount bytes.
                        // Example: 3 pending bytes and 10 available give a 14-byte buffer with the
                        // new byte at index 3.
                        byte[] byteArray = new byte[pending.length + readCount + 1];
                        System.arraycopy(pending, 0, byteArray, 0, pending.length);
                        byteArray[pending.length] = (byte) firstByte;
                        if (is.read(byteArray, pending.length + 1, readCount) != -1) {
                            // Cleared before parsing, because parseFrames sets it again only when
                            // the buffer ends mid-frame.
                            pending = new byte[0];
                            Logger.i(TAG, "buff len: " + byteArray.length + " and data: " + Utils.byte2int2String(byteArray, byteArray.length));
                            parseFrames(byteArray);
                        }
                    }
                    // Reached when read() returns -1, meaning the client closed its side.
                    Logger.e(TAG, "read inputStream is null");
                    sendDisconnectMsg();
                } else {
                    Logger.e(TAG, "serverSocket is closed");
                    sendDisconnectMsg();
                    return;
                }
            } catch (IOException e) {
                Logger.e(TAG, "receive data exception " + e.toString());
                e.printStackTrace();
                // A broken connection is reported as a closed one; after stop there is nothing to report.
                if (receiving) {
                    sendDisconnectMsg();
                }
            }
        }
    }

    /**
     * Expects a length byte followed by exactly that many bytes, such as {3, 'a', 'b', 'c'}. Any
     * other total, including empty data, is only logged. The text is decoded with the platform
     * default charset and sent as what 5.
     */
    private void handleGameInfo(byte[] gameInfoData) {
        int length = gameInfoData.length > 0 ? gameInfoData[0] & 0xff : 0;
        if (gameInfoData.length - (1 + length) == 0) {
            byte[] gameInfoTemp = new byte[length];
            for (int i = 0; i < length; i++) {
                gameInfoTemp[i] = gameInfoData[i + 1];
            }
            String gameInfo = new String(gameInfoTemp);
            Logger.i(TAG, "gameInfo: " + gameInfo);
            Message msg = new Message();
            msg.what = 5;
            msg.obj = gameInfo;
            handler.sendMessage(msg);
        } else {
            Logger.e(TAG, "data error");
        }
    }

    /**
     * Like startReceiveThread, it creates its thread once. It sets receiving, not running.
     */
    private void startProcessThread() {
        receiving = true;
        if (processThread == null) {
            processThread = new Thread(new ProcessRunnable(this), "DoareDataAndSendMsgProcessing");
            processThread.start();
        }
    }

    /**
     * The first byte is an action. The second is a text length for action 0, or a count for
     * actions 1 and 2.
     */
    private void handleTextInfo(byte[] textInfoData) {
        if (textInfoData.length < 2) {
            Logger.e(TAG, "data error");
            return;
        }
        int textAction = textInfoData[0] & 0xff;
        // Layout is [0][n][n UTF-8 bytes], which must match the total exactly. n = 0 sends an
        // empty string; otherwise empty or undecodable text sends nothing.
        if (textAction == 0x00) {
            int textlength = textInfoData[1] & 0xff;
            if (textInfoData.length - (textlength + 2) == 0) {
                if (textlength == 0) {
                    Message msg = new Message();
                    msg.what = 7;
                    msg.arg1 = textAction;
                    msg.obj = "";
                    handler.sendMessage(msg);
                } else {
                    byte[] textTemp = new byte[textlength];
                    for (int i = 0; i < textlength; i++) {
                        textTemp[i] = textInfoData[i + 2];
                    }
                    String textInfo = null;
                    try {
                        textInfo = new String(textTemp, "UTF-8");
                    } catch (Exception e) {

                    }
                    Logger.i(TAG, "textInfo: " + textInfo);
                    if (textInfo != null && !textInfo.equals("")) {
                        Message msg = new Message();
                        msg.what = 7;
                        msg.arg1 = textAction;
                        msg.obj = textInfo;
                        handler.sendMessage(msg);
                    }
                }
            } else {
                Logger.e(TAG, "data error");
            }
        } else if (textAction == 0x01) {
            int deleteCount = textInfoData[1] & 0xff;
            Message msg = new Message();
            msg.what = 7;
            msg.arg1 = textAction;
            msg.arg2 = deleteCount;
            handler.sendMessage(msg);
        } else if (textAction == 0x02) {
            int deleteCount = textInfoData[1] & 0xff;
            Message msg = new Message();
            msg.what = 7;
            msg.arg1 = textAction;
            msg.arg2 = deleteCount;
            handler.sendMessage(msg);
        } else {
            Logger.e(TAG, "data error");
        }
    }

    /**
     * Polls every millisecond until running is false. Each unmasked frame is read as
     * [command][n][n bytes] and is dispatched only when its length is exactly n + 2. For example,
     * {7, 2, 0, 0} becomes command 7 with cmdData {0, 0}. Mismatched lengths are dropped silently,
     * and commands 2 and 4 reach empty handlers.
     */
    final void processQueue() {
        while (true) {
            if (!running) return;
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                Log.e(TAG, "DoareDataAndSendMsgProcessing " + e.toString());
                e.printStackTrace();
            }
            byte[] payload;
            // The unlocked check skips taking the lock while idle. The locked isEmpty test is the
            // one that decides whether to poll.
            if (queueSize >= 0) {
                if (queueSize == 0) {
                    continue;
                } else {
                    Logger.e(TAG, "DoareDataAndSendMsgProcessing start");
                    synchronized (dataQueue) {
                        if (dataQueue.isEmpty()) {
                            queueSize = 0;
                            continue;
                        } else {
                            payload = (byte[]) dataQueue.poll();
                            queueSize--;
                        }
                    }
                    if (payload != null) {
                        byte[] dataBuff = PayloadDecoder.unmaskPayload(payload);
                        if (dataBuff != null && dataBuff.length > 1) {
                            Logger.i(TAG, "action data" + Utils.byte2int2String(dataBuff, dataBuff.length));
                            int cmdDatalen = dataBuff[1] & 0xff;
                            if (dataBuff.length - 2 == cmdDatalen) {
                                byte[] cmdData = new byte[cmdDatalen];
                                for (int i = 0; i < cmdDatalen; i++) {
                                    cmdData[i] = dataBuff[i + 2];
                                }
                                switch (dataBuff[0] & 0xff) {
                                    case 1:
                                        Logger.v(TAG, "recieve data for request connect ");
                                        handleConnectCmd(cmdData);
                                        break;
                                    case 2:
                                        Logger.v(TAG, "recieve data for pulse");
                                        handlePulse(cmdData);
                                        break;
                                    case 3:
                                        handleKeyEvent(cmdData);
                                        break;
                                    case 4:
                                        handleUserData(cmdData);
                                        break;
                                    case 5:
                                        handleGameInfo(cmdData);
                                        break;
                                    case 7:
                                        handleTextInfo(cmdData);
                                        break;
                                    case 8:
                                        handleCustomCmd(cmdData);
                                        break;
                                    default:
                                        Logger.e(TAG, "receive data but cmd is unknown");
                                }
                            }
                        } else {
                            Logger.e(TAG, "databuf is null or length < 2");
                        }
                    }
                }
            } else {
                queueSize = 0;
                Logger.e(TAG, "queue is error");
            }
        }
    }

    /**
     * Layout is [n][n bytes], decoded as UTF-8 and sent as what 8 when non-empty. If fewer than n
     * bytes follow, the copy throws and the outer catch logs it.
     */
    private void handleCustomCmd(byte[] customCmdData) {
        String dataStr = null;
        Logger.d(TAG, "data " + Utils.byte2int2String(customCmdData, customCmdData.length));
        int dataLen = customCmdData.length > 0 ? customCmdData[0] & 0xff : 0;
        Logger.d(TAG, "dataLen " + dataLen);
        try {
            byte[] dataByte = new byte[dataLen];
            for (int i = 0; i < dataLen; i++) {
                dataByte[i] = customCmdData[i + 1];
            }
            try {
                dataStr = new String(dataByte, "UTF-8");
                Logger.d(TAG, "dataStr " + dataStr);
            } catch (Exception e) {
                Logger.e(TAG, "" + e.toString());
                e.printStackTrace();
            }
            if (dataStr != null && !dataStr.equals("")) {
                Message msg = new Message();
                msg.what = 8;
                msg.obj = dataStr;
                handler.sendMessage(msg);
            } else {
                Logger.e(TAG, "data error");
            }
        } catch (Exception e) {
            Logger.e(TAG, "processCustomCmd " + e.toString());
            e.printStackTrace();
        }

    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    /**
     * Needs at least 10 bytes: action, key value, then two 4-byte ints read by Utils.bytesToInt at
     * offsets 2 and 6. Values 1–14 send what 11 with obj 0, then what 12 with action, key and
     * local port. Value 0 sends what 11 with obj 2, then what 14 with "x:y". Larger values are
     * only logged.
     */
    public void handleKeyEvent(byte[] keyEventData) {
        if (keyEventData.length < 10) {
            Logger.e(TAG, "data error");
            return;
        }
        int keyAction = keyEventData[0] & 0xff;
        int keyValue = keyEventData[1] & 0xff;
        int pointX = Utils.bytesToInt(keyEventData, 2);
        int pointY = Utils.bytesToInt(keyEventData, 6);

        Logger.i(TAG, "keyAciton: " + keyAction + "---keyValue: " + keyValue + "---pointX: " + pointX + "---pointY: " + pointY);

        if (keyValue > 0 && keyValue <= 14) {
            Message modelMsg = new Message();
            modelMsg.what = 11;
            modelMsg.obj = 0;
            handler.sendMessage(modelMsg);

            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = keyAction;
            msg.arg2 = keyValue;
            msg.obj = serverSocket.getLocalPort();
            handler.sendMessage(msg);
        } else if (keyValue == 0) {
            Message modelMsg = new Message();
            modelMsg.what = 11;
            modelMsg.obj = 2;
            handler.sendMessage(modelMsg);

            Message msg = new Message();
            msg.what = 14;
            msg.arg1 = keyAction;
            msg.obj = pointX + ":" + pointY;
            handler.sendMessage(msg);
        } else {
            Logger.e(TAG, "keyValue is error");
        }


    }

    /**
     * Starts the receive thread before the process thread. Both then run until their flags are
     * cleared.
     */
    public void start() {
        startReceiveThread();
        startProcessThread();
    }

    /**
     * Clears every flag so both loops return at their next check. It closes the client socket,
     * which ends a blocked read with an IOException and sends no disconnect message. The
     * serverSocket passed to the constructor is not closed here.
     */
    public void stop() {
        receiving = false;
        parsing = false;
        running = false;
        if (clientSocket != null) {
            try {
                clientSocket.close();
                clientSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
