package com.solberel.itestapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ITestAppTest {
    /**
     * Stays null when a test starts no peer, which is why tearDown checks it.
     */
    private FakePeer mPeer;
    private ITestApi mApi;

    /* The device's side: greets, records each read as one command, answers the next reply. */
    static class FakePeer {
        final ServerSocket mServer = new ServerSocket();
        final BlockingQueue<String> mReplies = new LinkedBlockingQueue<>();
        final List<String> mCommands = new CopyOnWriteArrayList<>();
        final CountDownLatch mEnded = new CountDownLatch(1);
        /**
         * Milliseconds slept before each reply; volatile because the test thread sets it after the
         * serving thread has started.
         */
        volatile long mDelay;

        FakePeer(final String greeting, String... replies) throws IOException {
            mServer.setReuseAddress(true);
            // Address reuse, with the close in tearDown, lets every test bind the same fixed port
            // that the client connects to.
            mServer.bind(new InetSocketAddress("127.0.0.1", 12345));
            mReplies.addAll(Arrays.asList(replies));
            // A daemon thread, so a peer still blocked in accept or read cannot keep the JVM
            // alive.
            Thread thread = new Thread(() -> serve(greeting));
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(String greeting) {
            try (Socket sock = mServer.accept()) {
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                out.write(greeting.getBytes());
                byte[] buf = new byte[1024];
                int n;
                // Each read is taken as one whole command, which holds while the client waits for
                // each reply before it sends again.
                while ((n = in.read(buf)) != -1) {
                    mCommands.add(new String(buf, 0, n));
                    Thread.sleep(mDelay);
                    // Once the queue is empty the reply is only the $ terminator, an empty answer.
                    String reply = mReplies.poll();
                    out.write(((reply == null ? "" : reply) + "$").getBytes());
                }
            } catch (IOException | InterruptedException e) {
            }
            // Reached when the client closes its side, so read returns -1, or when an error ends
            // the loop; finishEndsTheConnection waits on this.
            mEnded.countDown();
        }
    }

    private ITestApi connect(String... replies) throws IOException {
        // The peer is bound first, so it is already listening when the client is created.
        mPeer = new FakePeer("client has Connected$", replies);
        mApi = ITestApp.newInstance();
        return mApi;
    }

    @After
    public void tearDown() throws IOException {
        if (mApi != null) {
            // The client is finished before the server closes, which frees the fixed port for the
            // next test.
            mApi.finish();
        }
        if (mPeer != null) {
            mPeer.mServer.close();
        }
    }

    @Test
    public void connectSkipsOtherGreetingsOnThisJvmsVariant() throws IOException {
        // The first greeting is not the one the client waits for; getting pong back shows the
        // client skipped ahead to client has Connected.
        mPeer = new FakePeer("hello$client has Connected$", "pong");
        mApi = ITestApp.newInstance();
        assertTrue(mApi instanceof ITestAppPC);
        assertEquals("pong", mApi.getCommandReturn("Ping"));
    }

    @Test
    public void connectGivesUpWithNothingListening() {
        mApi = ITestApp.newInstance();
        // With nothing on the port, commands fail and queries give null rather than throwing.
        assertFalse(mApi.sendCommand(new String[] { "SetScreen ON" }));
        assertNull(mApi.getCommandReturn("GetScreen"));
    }

    @Test
    public void phoneVariantConnectsWhenBroadcastCannotRun() throws IOException {
        mPeer = new FakePeer("client has Connected$", "pong");
        // Built directly instead of through newInstance, this variant still reaches the peer and
        // returns its reply.
        mApi = new ITestAppPhone();
        assertEquals("pong", mApi.getCommandReturn("Ping"));
    }

    @Test
    public void onePartPassesOnOkInAnyCase() throws IOException {
        ITestApi api = connect("OK", "ok", "busy");
        assertTrue(api.sendCommand(new String[] { "SetScreen ON" }));
        assertTrue(api.sendCommand(new String[] { "SetScreen ON" }));
        // OK and ok both pass; busy fails and is kept as the error text.
        assertFalse(api.sendCommand(new String[] { "SetScreen ON" }));
        assertEquals("busy", api.getError());
    }

    @Test
    public void twoPartsPassWhenReplyHoldsExpected() throws IOException {
        ITestApi api = connect("ON", "DIM", "");
        assertTrue(api.sendCommand(new String[] { "GetScreen", "ON" }));
        // DIM lacks ON and the empty third reply holds nothing, so both fail.
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON" }));
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON" }));
    }

    @Test
    public void threePartsRepeatUntilExpectedOrCountRunsOut() throws IOException {
        ITestApi api = connect("OFF", "OFF", "OFF", "ON");
        // Count 1 sends once and gets OFF; with the default interval the reported time still
        // reaches at least 1000 ms.
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON", "1" }));
        assertTrue(api.getExpValTime() >= 1000);
        api.setInterval(0);
        // With no interval, count 5 stops at the third try (OFF, OFF, ON), which brings the peer's
        // total to 1 + 3 = 4 commands.
        assertTrue(api.sendCommand(new String[] { "GetScreen", "ON", "5" }));
        assertTrue(api.getExpValTime() < 1000);
        assertEquals(4, mPeer.mCommands.size());
        // A count that is not a number fails before anything is sent, so the total stays at 4.
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON", "five" }));
        assertEquals(4, mPeer.mCommands.size());
        // The reply queue is now empty, so the empty answer fails.
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON", "1" }));
    }

    @Test
    public void lateReplyIsNotTakenForTheNextCommand() throws IOException {
        ITestApi api = connect("late", "ON");
        // Each reply now comes 6 s after its command, and the client gives up first; the second
        // call must not take the first command's late answer as its own.
        mPeer.mDelay = 6000;
        assertNull(api.getCommandReturn("GetScreen"));
        assertNull(api.getCommandReturn("GetScreen"));
    }

    @Test
    public void fourPartsAreJoinedWithSpaces() throws IOException {
        ITestApi api = connect("OK");
        assertTrue(api.sendCommand(new String[] { "a", "b", "c", "d" }));
        // One send of the four parts joined by spaces, not four sends.
        assertEquals(Arrays.asList("a b c d"), mPeer.mCommands);
    }

    @Test
    public void reportSendsCaseBeforeOutcome() throws IOException {
        ITestApi api = connect();
        api.report(new String[] { "case1" });
        api.report(new String[] { "pass", "case1" });
        // The outcome, given first, is sent after the case name; with a single element only the
        // case name follows LogResult.
        assertEquals(Arrays.asList("LogResult case1", "LogResult case1 pass"), mPeer.mCommands);
    }

    @Test
    public void helpersSendTheirCommands() throws IOException {
        ITestApi api = connect("OK", "OK", "OK", "Android 9", "ON");
        api.setCaseTimeOut(30);
        api.setMonitor("cpu");
        api.writeMonitor("cpu", 2);
        assertEquals("Android 9", api.getDeviceVersion());
        assertEquals("ON", api.getCommandReturn("GetScreen"));
        // Replies are used up in order, so each helper's command text and the two returned values
        // line up one to one.
        assertEquals(Arrays.asList("SetCaseTimeOut 30", "SetMonitor cpu", "WriteMonitor cpu 2",
                "GetDeviceVersion", "GetScreen"), mPeer.mCommands);
    }

    @Test
    public void finishEndsTheConnection() throws Exception {
        ITestApi api = connect();
        api.finish();
        // Waits up to 5 s for the peer to see the closed stream.
        assertTrue(mPeer.mEnded.await(5, TimeUnit.SECONDS));
        assertNull(api.getCommandReturn("GetScreen"));
        api.setInterval(0);
        // After finish, queries give null and checks fail; interval 0 avoids the wait that count 1
        // showed earlier.
        assertFalse(api.sendCommand(new String[] { "GetScreen", "ON", "1" }));
        // A second finish on a closed client must not throw.
        api.finish();
    }
}
