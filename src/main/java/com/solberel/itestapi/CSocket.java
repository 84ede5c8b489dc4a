/*
 * Wraps a TCP socket to one host and port and exchanges text over it. The constructor opens the
 * socket with a read timeout. sendMsg writes a string and flushes it. receiverMsg reads bytes
 * until a '$' marker or end of stream and returns them without the marker. closeSocket releases
 * the input stream, the output stream and the socket in turn.
 */
package com.solberel.itestapi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

class CSocket {
    private Socket mSock;
    private String mAddress;
    private int mPort;
    /**
     * Read timeout in milliseconds: a read waiting longer than 5000 ms throws
     * SocketTimeoutException, which receiverMsg passes on as an IOException.
     */
    private static int DEFAULT_TIMEOUT = 5000;
    private OutputStream mOutput;
    private InputStream mInput;

    public CSocket(String address, int port) throws UnknownHostException, IOException {
        mAddress = address;
        mPort = port;
        createSocket();
    }

    private void createSocket() throws UnknownHostException, IOException {
        mSock = new Socket(mAddress, mPort);
        mSock.setSoTimeout(DEFAULT_TIMEOUT);
        mInput = mSock.getInputStream();
        mOutput = mSock.getOutputStream();
    }

    /**
     * Close failures are swallowed, so closeSocket still tries each remaining resource.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public void closeSocket() {
        close(mInput);
        close(mOutput);
        close(mSock);
    }

    public void sendMsg(String msg) throws IOException {
        System.out.println(">>>>sendMsg: mOutput = " + mOutput);
        if (mOutput != null) {
            mOutput.write(msg.getBytes());
            mOutput.flush();
        }
    }

    public String receiverMsg() throws IOException {

        int c = -1;
        System.out.println(">>>>receiverMsg: mInput = " + mInput);
        StringBuilder result = new StringBuilder();
        if (mInput != null) {
            /* a message ends with '$' or at end of stream */
            while ((c = mInput.read()) != -1) {
                // Each byte read becomes one char; for example, byte 65 appends 'A'.
                char c1 = (char) c;
                if (c1 == '$') {
                    break;
                }
                result.append(c1);
            }
        }
        System.out.println(">>>>receiverMsg: result.toString() = " + result.toString());
        return result.toString();
    }
}
