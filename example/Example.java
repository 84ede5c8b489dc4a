/*
 * An example test script. Build first (mvn -B package), start the device or the stand-in
 * (java stubs/ITestServer.java), then run: java -cp target/classes example/Example.java
 */
import com.solberel.itestapi.ITestApi;
import com.solberel.itestapi.ITestApp;

public class Example {
    public static void main(String[] args) {
        ITestApi api = ITestApp.newInstance();
        api.setCaseTimeOut(60);
        System.out.println("device version: " + api.getDeviceVersion());
        // A one-part command passes when the reply is OK in any letter case.
        boolean on = api.sendCommand(new String[] { "SetScreen ON" });
        System.out.println("SetScreen ON: " + on);
        // With an expected value as the second part, the command passes when the reply contains
        // it.
        boolean screenOn = api.sendCommand(new String[] { "GetScreen", "ON" });
        System.out.println("GetScreen is ON: " + screenOn);
        // The third part is a try count: the query is resent until ON comes back or the count runs
        // out.
        boolean waited = api.sendCommand(new String[] { "GetScreen", "ON", "3" });
        System.out.println("GetScreen became ON: " + waited + " after " + api.getExpValTime() + " ms");
        boolean wifi = api.sendCommand(new String[] { "SetWifi", "office", "secret", "WPA" });
        System.out.println("SetWifi: " + wifi);
        System.out.println("GetWifi: " + api.getCommandReturn("GetWifi"));
        api.setMonitor("cpu");
        api.writeMonitor("cpu", 1);
        boolean pass = on && screenOn && waited && wifi;
        // The outcome comes first here but is sent after the case name, as LogResult example pass.
        api.report(new String[] { pass ? "pass" : "fail", "example" });
        api.log(api.getCurrentTime() + " example done: " + (pass ? "pass" : "fail"));
        api.finish();
    }
}
