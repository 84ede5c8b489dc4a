/*
 * Restarts the test server on an Android device by running a broadcast command as a shell process
 * and waiting for it to exit. The base class calls this before each connection attempt.
 */
package com.solberel.itestapi;

import java.io.IOException;

class ITestAppPhone extends ITestApp {
    private static final String RESTART_SERVER = "am broadcast -a com.solberel.itestapp.restartserver";

    @Override
    protected void restartServer() {
        System.out.println("<<<< restartServer");
        try {
            /*
             * use it like adb shell am broadcast -a
             * com.solberel.itestapp.restartserver
             */
            log(RESTART_SERVER);
            Process proc = Runtime.getRuntime().exec(RESTART_SERVER);
            // waitFor blocks until the command exits; a nonzero exit status is only logged, and
            // the connection attempt still follows.
            int ret = proc.waitFor();
            proc.getOutputStream().close();
            proc.getInputStream().close();
            proc.getErrorStream().close();
            if (ret != 0) {
                log("restart server result:" + ret);
            }
        } catch (IOException e) {
            log("restart server got exception: " + e.getMessage());
        } catch (InterruptedException e) {
            log("restart server got exception: " + e.getMessage());
        }
    }
}
