/*
 * Client side of a text command protocol to a local test server on a fixed port. The constructor
 * runs up to three rounds, each restarting the server and then connecting and waiting for the
 * server's greeting. Each command goes through sendSocket, which writes it and blocks for one
 * '$'-terminated reply; doAction also stores that reply so getError can return it. sendCommand
 * picks its check from the array length, subclasses decide how the server is restarted, and
 * newInstance picks the subclass from the VM name. One connection is held at a time, and finish
 * drops it.
 */
package com.solberel.itestapi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ITestApp implements ITestApi {
    private static final String REMOTE_ADDR = "127.0.0.1";
    private static final int PORT = 12345;
    private static final String CONNECTED = "client has Connected";
    private static final String OK = "OK";
    private static final int RETRY = 3;
    /**
     * Null before connecting and after finish; readSocket and sendSocket return null while it is
     * null.
     */
    private CSocket mSock;
    /**
     * Seconds slept before each single-shot form of sendCommand.
     */
    private int mInterTime = 1;
    private long mExpValTime;
    private String mResult;
    /**
     * Seconds slept before each poll in the looped form of sendCommand; set by setInterval.
     */
    private int mIntervalTime = 1;

    protected ITestApp() {
        System.out.println("<<<< ITestApp");  
        // The result of connectToServer is ignored, so construction completes even when no round
        // connects.
        connectToServer();
    }

    public static ITestApi newInstance() {
        System.out.println("<<<< newInstance");
        if (isAndroid()) {
            return new ITestAppPhone();
        }
        return new ITestAppPC();
    }

    private static boolean isAndroid() {
        // Android's runtime reports its VM name as "Dalvik".
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }

    private boolean waitForConnection() {
        System.out.println("<<<< waitForConnection");
        try {
            // The socket of an earlier try is closed first.
            finish();
            mSock = new CSocket(REMOTE_ADDR, PORT);
            String msg = null;
            // Replies are read until one equals the greeting; an empty reply, end of stream or a
            // read error (including the 5 s timeout) ends the wait with false.
            while ((msg = readSocket()) != null && !"".equals(msg)) {
                if (CONNECTED.equals(msg)) {
                    /* success */
                    return true;
                }
            }
        } catch (IOException e) {
            log("wait for connection got exception: " + e.getMessage());
        }
        return false;
    }

    protected abstract void restartServer();

    private boolean connectToServer() {
        System.out.println("<<<< connectToServer");
        // At most RETRY rounds, 3 here; each round restarts the server and then connects afresh.
        for (int count = 0; count < RETRY; count++) {
            restartServer();
            if (waitForConnection()) {
                return true;
            }
        }
        return false;
    }

    private String readSocket() {
        if (mSock != null) {
            try {
                String result = mSock.receiverMsg();
                log("<----" + result);
                return result;
            } catch (IOException e) {
                log("read socket got exception: " + e.getMessage());
            }
        }
        return null;
    }

    private String sendSocket(String cmd) {
        if (mSock != null) {
            try {
                log("---->" + cmd);
                mSock.sendMsg(cmd);
                log(">>>>sendSocket: after this.mSock.sendMsg(msg) ");
                // The reply is read right after the write, so each command is paired with the next
                // '$'-terminated text.
                String result = mSock.receiverMsg();
                log("<----" + result);
                return result;
            } catch (IOException e) {
                log("send socket got exception: " + e.getMessage());
                // A late reply would be read as the next command's, so the connection ends here.
                finish();
            }
        }
        return null;
    }

    @Override
    public void sleep(long seconds) {
        try {
            // The argument is in seconds; for example, 2 sleeps 2000 ms. An interrupt ends the
            // sleep early and is discarded.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            /* nothing */
        }
    }

    @Override
    public boolean sendCommand(final String[] cmds) {
        if (cmds.length == 1) {
            /* send command, expect OK */
            sleep(mInterTime);
            String res = doAction(cmds[0]);
            return isOK(res);
        } else if (cmds.length == 2) {
            /* send command once, compare with the expected value */
            sleep(mInterTime);
            String res = doAction(cmds[0]);
            // The reply must hold the expected text, so an empty or cut-off reply fails.
            return res != null && res.contains(cmds[1]);
        } else if (cmds.length == 3) {
            /* send command repeatedly until the expected value or the loop count runs out */
            int count = convertToInt(cmds[2]);
            // convertToInt gives -1 for a count that does not parse, so the loop below never runs
            // and false is returned.
            long starttime = System.currentTimeMillis();
            for (int c = 0; c < count; c++) {
                sleep(mIntervalTime);
                String res = doAction(cmds[0]);
                if (res != null && res.contains(cmds[1])) {
                    // Elapsed milliseconds from before the first interval sleep to the matching
                    // reply; getExpValTime exposes it.
                    mExpValTime = System.currentTimeMillis() - starttime;
                    return true;
                }
            }
            // When no reply matched, the whole polling time is stored instead.
            mExpValTime = System.currentTimeMillis() - starttime;
            return false;
        } else if (cmds.length == 4) {
            /* send all parts joined as one command, expect OK */
            sleep(mInterTime);
            // The four parts are sent joined by spaces; for example, {"a","b","c","d"} becomes "a
            // b c d".
            String cmd = convertListToStr(cmds);
            String res = doAction(cmd);
            return isOK(res);
        } else
            return false;
    }

    private int convertToInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {

        }
        // -1 marks a value that does not parse, such as "abc".
        return -1;
    }

    private String convertListToStr(final String[] cmds) {
        StringBuilder sb = new StringBuilder();
        for (int count = 0; count < cmds.length; count++) {
            sb.append(cmds[count]);
            if (count != cmds.length - 1)
                sb.append(" ");
        }
        return sb.toString();
    }

    private String doAction(String cmd) {
        mResult = sendSocket(cmd);
        return mResult;
    }

    private boolean isOK(String res) {
        // Case-insensitive whole-string match, so "ok" passes but "OK done" does not.
        if (res != null && OK.compareToIgnoreCase(res) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        if (mSock != null) {
            mSock.closeSocket();
            mSock = null;
        }
    }

    @Override
    public String getError() {
        // Returns the last reply stored by doAction, which is null after a send failure; report,
        // setMonitor and other direct sendSocket calls leave it unchanged.
        return mResult;
    }

    @Override
    public void setCaseTimeOut(int caseTimeout) {
        String str = String.format("SetCaseTimeOut %d", caseTimeout);
        // Goes through the one-element form of sendCommand, so the inter-command sleep applies and
        // the OK check result is discarded.
        sendCommand(new String[] { str });
    }

    @Override
    public void log(String msg) {
        System.out.println(msg);
    }

    @Override
    public void report(String[] strings) {
        // Arrays of any length other than 1 or 2 send nothing.
        if (strings.length == 1) {
            String str = String.format("LogResult %s", strings[0]);
            sendSocket(str);
        } else if (strings.length == 2) {
            // With two items the second is sent first; for example, {"x","y"} sends "LogResult y
            // x".
            String str = String.format("LogResult %s %s", strings[1], strings[0]);
            sendSocket(str);
        }
    }

    @Override
    public long getExpValTime() {
        return mExpValTime;
    }

    @Override
    public void setInterval(int value) {
        mIntervalTime = value;
    }

    @Override
    public String getCommandReturn(String cmd) {
        return doAction(cmd);
    }

    @Override
    public void setMonitor(String monitor) {
        String str = String.format("SetMonitor %s", monitor);
        sendSocket(str);
    }

    @Override
    public void writeMonitor(String monitor, int msgType) {
        String str = String.format("WriteMonitor %s %d", monitor, msgType);
        sendSocket(str);
    }

    @Override
    public String getCurrentTime() {
        // A new formatter per call gives local time as year-month-day and hour:minute:second on a
        // 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    @Override
    public String getDeviceVersion() {
        // The reply is returned directly and is not stored for getError.
        return sendSocket("GetDeviceVersion");
    }
}
