package com.elrerel.socket.codec;

import com.elrerel.base.Utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;

import org.java_websocket.WebSocket.Role;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.framing.Framedata;

/**
 * Builds frames in the server role, so outgoing frames are never masked.
 */
public class PayloadDecoder
{
    
    private Draft_10 draft = new Draft_10();
    private Role role = Role.SERVER;
    private static final String TAG = PayloadDecoder.class.getName();
    /**
     * Keeps only the first frame the draft produces. Returns null when the draft produces none.
     */
    private ByteBuffer encodeFirstFrame(Collection<Framedata> frames)
    {
        Iterator<Framedata> it = frames.iterator();
        if (it.hasNext())
        {
            return encodeFrame(it.next());
        }
        return null;
    }
    /**
     * Unmask the frame data payload
     *
     * @param encoded
     *            The encoded payload
     * @return The websocket decoded payload, or null if the FIN bit is not set
     *         or the frame is incomplete
     */
    public static byte[] unmaskPayload(byte[] encoded)
    {
        byte[] result = null;
        if (encoded == null || encoded.length < 2)
        {
            return result;
        }
        // FIN is the top bit of byte 0, so fragmented frames yield null.
        byte FIN = (byte) ((encoded[0] >> 7) & 1);
        if (FIN != 1)
        {
            return result;
        }
        byte MASK = (byte) ((encoded[1] >> 7) & 1);
        
        int payloadstart = 2;
        int PAYLOAD_LEN;
        // The low 7 bits hold lengths 0 to 125 directly. A value of 126 means a 16-bit length in
        // bytes 2 to 3, and 127 a 64-bit length in bytes 2 to 9.
        int lengthCode = encoded[1] & 127;
        if (lengthCode == 126)
        {
            if (encoded.length < 4)
            {
                return result;
            }
            PAYLOAD_LEN = Utils.bytesToShort(encoded, 2) & 0xffff;
            payloadstart = 4;
        }
        else if (lengthCode == 127)
        {
            if (encoded.length < 10)
            {
                return result;
            }
            long longLen = Utils.bytesToLong(encoded, 2);
            // Lengths that do not fit an int are rejected before the cast.
            if (longLen < 0 || longLen > Integer.MAX_VALUE)
            {
                return result;
            }
            PAYLOAD_LEN = (int) longLen;
            payloadstart = 10;
        }
        else
        {
            PAYLOAD_LEN = lengthCode;
        }
        // With MASK set, four key bytes follow the length field, then the whole payload. A 5-byte
        // masked payload with a 7-bit length needs at least 2 + 4 + 5 = 11 bytes.
        int keyLength = MASK == 1 ? 4 : 0;
        if (encoded.length < payloadstart + keyLength || PAYLOAD_LEN < 0
                || PAYLOAD_LEN > encoded.length - payloadstart - keyLength)
        {
            return result;
        }
        if (MASK == 1)
        {
            byte[] maskKey = { encoded[payloadstart], encoded[payloadstart + 1], encoded[payloadstart + 2],
                    encoded[payloadstart + 3] };
            result = new byte[PAYLOAD_LEN];
            for (int i = 0; i < PAYLOAD_LEN; i++)
            {
                byte ss = encoded[payloadstart + 4 + i];
                // The key byte cycles with the index, so payload byte 5 uses key byte 1.
                byte s = maskKey[i % 4];
                result[i] = (byte) (ss ^ s);
            }
        }
        else
        {
            result = new byte[PAYLOAD_LEN];
            for (int i = 0; i < PAYLOAD_LEN; i++)
            {
                result[i] = encoded[payloadstart + i];
            }
        }
        return result;
    }
    /**
     * Encode the given Texts as String to a Frame of the WebSocket Protocol
     *
     * @param text
     *            The Text which should be transmitted to the other WebSocket
     *            Endpoint
     * @throws IllegalArgumentException
     *             If the text is null
     */
    public ByteBuffer encodeText(String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
        }
        // The mask flag is false because role is SERVER.
        return encodeFirstFrame(draft.createFrames(text, role == Role.CLIENT));
    }
    /**
     * Encode the given Bytes as ByteBuffer to a Frame of the WebSocket Protocol
     *
     * @param buffer
     *            The Bytes which should be transmitted to the other WebSocket
     *            Endpoint
     * @throws IllegalArgumentException
     *             If the buffer is null
     */
    public ByteBuffer encodeBuffer(ByteBuffer buffer)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
        }
        return encodeFirstFrame(draft.createFrames(buffer, role == Role.CLIENT));
    }
    /**
     * Encode a single frame to a buffer of bytes.
     *
     */
    public ByteBuffer encodeFrame(Framedata frame)
    {
        return draft.createBinaryFrame(frame);
    }
    
    /**
     * Wraps the array without copying it, so later changes to the array would show in the buffer.
     */
    public ByteBuffer encodeBytes(byte[] bytes)
    {
        return encodeBuffer(ByteBuffer.wrap(bytes));
    }
}
