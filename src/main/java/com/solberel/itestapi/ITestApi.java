package com.solberel.itestapi;

public interface ITestApi {

    public void setCaseTimeOut(int caseTimeout);

    /**
     * send command get return value
     * 
     * @param cmds command, awaitValue, loopCount
     * @return if get and wait value returns true, otherwise returns false
     */
    public boolean sendCommand(String[] cmds);

    public String getError();

    public void log(String msg);

    public void report(String[] strings);

    /**
     * Milliseconds measured by the last three-part sendCommand, whether it matched or ran out.
     */
    public long getExpValTime();

    public void setInterval(int interval);

    public String getCommandReturn(String cmd);

    public void setMonitor(String name);
    
    public String getCurrentTime();
    
    public void writeMonitor(String name, int value);
    
    /**
     * The argument is in seconds.
     */
    public void sleep(long second);
    
    public String getDeviceVersion();
    
    public void finish();

}
