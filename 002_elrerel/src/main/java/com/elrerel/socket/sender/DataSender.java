/*
 * Frames the stored text or bytes as one WebSocket frame with PayloadDecoder and writes it to the
 * socket on a new thread named sendData. send starts the thread, SendRunnable calls sendData, and
 * the loop ends after one pass because running is cleared. Non-empty text takes priority over
 * bytes. An IOException is only printed.
 */
package com.elrerel.socket.sender;

import com.elrerel.base.Logger;
import com.elrerel.socket.codec.PayloadDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sends one WebSocket-framed copy of the text or bytes to the socket on a separate thread.
 */
public class DataSender
{
    private static String TAG = DataSender.class.getName();
    
    /**
     * Volatile because it is written on the caller's thread in startThread and read on the worker
     * thread.
     */
    private volatile boolean running = true;
    private Thread thread = null;
    private Socket socket = null;
    /**
     * Defaults to empty, so an instance built with bytes skips the text branch and sends the
     * bytes.
     */
    private String text = "";
    private byte[] bytes = null;
    
    public DataSender(Socket clientSocket, String text)
    {
        this.socket = clientSocket;
        this.text = text;
    }
    
    public DataSender(Socket clientSocket, byte[] bytes)
    {
        this.socket = clientSocket;
        this.bytes = bytes;
    }
    
    private void startThread()
    {
        running = true;
        this.thread = new Thread(null, worker, "sendData");
        this.thread.start();
    }
    
    final void sendData()
    {
        try
        {
            Logger.v(TAG, "doSendClientIpProcessing, ServerSocketr is start");
            
            while (running)
            {
                // The stream is not closed here, because closing it would also close the socket's
                // output stream and the socket.
                DataOutputStream out = new DataOutputStream(
                        socket.getOutputStream());
                PayloadDecoder payLoadDecoder = new PayloadDecoder();
                ByteBuffer buffer = null;
                if (text != null && !text.equals(""))
                {
                    buffer = payLoadDecoder.encodeText(text);
                }
                else if (bytes != null)
                {
                    buffer = payLoadDecoder.encodeBytes(bytes);
                }
                
                if (buffer != null)
                {
                    // Copies the bytes from the buffer's position up to its limit, which is the
                    // encoded frame.
                    byte[] result = new byte[buffer.remaining()];
                    buffer.get(result, 0, result.length);
                    out.write(result);
                    out.flush();
                    Logger.v(TAG, "doSendClientIpProcessing already send data to client" + result.toString());
                }
                // Clearing the flag limits the loop to one pass, so each send call writes exactly
                // one frame.
                running = false;
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Built once per instance, so each call to send starts a new thread that runs this same
     * runnable and sends the data again.
     */
    public Runnable worker = new SendRunnable(this);
    
    public void send()
    {
        startThread();
    }
}
