/*
 * Stand-in for the iTest server of an Android device, so that the library can be tried on a
 * machine with no device. It keeps the values that scripts set and answers them back, and prints
 * results and monitor writes. Start it with: java stubs/ITestServer.java
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITestServer {
    private static final int PORT = 12345;
    /* values set by any client, shared by all */
    private static final Map<String, String> mValues = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        System.out.println("iTest stand-in listening on 127.0.0.1:" + PORT);
        while (true) {
            final Socket sock = server.accept();
            new Thread(() -> serve(sock)).start();
        }
    }

    private static void serve(Socket sock) {
        try (Socket s = sock) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            out.write("client has Connected$".getBytes());
            byte[] buf = new byte[4096];
            int n;
            /* one read is one command: the client sends no terminator and waits for each reply */
            while ((n = in.read(buf)) != -1) {
                String cmd = new String(buf, 0, n);
                String reply = answer(cmd);
                System.out.println(cmd + " -> " + reply);
                out.write((reply + "$").getBytes());
            }
        } catch (IOException e) {
            System.out.println("client got exception: " + e.getMessage());
        }
    }

    private static String answer(String cmd) {
        int space = cmd.indexOf(' ');
        String head = space < 0 ? cmd : cmd.substring(0, space);
        String rest = space < 0 ? "" : cmd.substring(space + 1);
        if (head.equals("LogResult")) {
            System.out.println("RESULT: " + rest);
            return "OK";
        } else if (head.equals("WriteMonitor")) {
            System.out.println("MONITOR: " + rest);
            return "OK";
        } else if (head.startsWith("Set") && head.length() > 3 && space >= 0) {
            mValues.put(head.substring(3), rest);
            return "OK";
        } else if (head.startsWith("Get") && head.length() > 3 && space < 0) {
            String name = head.substring(3);
            String value = mValues.get(name);
            if (value == null && name.equals("DeviceVersion")) {
                value = System.getProperty("os.name") + " " + System.getProperty("os.version");
            }
            return value != null ? value : "ERROR no " + name;
        }
        return "ERROR unknown command: " + cmd;
    }
}
