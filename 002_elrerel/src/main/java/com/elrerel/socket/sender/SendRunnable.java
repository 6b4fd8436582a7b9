package com.elrerel.socket.sender;

/**
 * Runnable executed by the sender's thread; sends the client IP to the
 * connected socket.
 *
 */
class SendRunnable implements Runnable
{
    SendRunnable(DataSender owner)
    {
        this.owner = owner;
    }
    
    final DataSender owner;
    
    @Override
    public void run()
    {
        // Performs the whole send on the calling thread and returns after at most one frame.
        owner.sendData();
    }
}
