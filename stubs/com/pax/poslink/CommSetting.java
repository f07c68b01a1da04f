// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** How to reach the terminal: type TCP (destination IP and port) and a timeout in milliseconds. */
public class CommSetting {
    public String TimeOut = "60000";
    private String type = "";
    private String destIP = "";
    private String destPort = "";
    private String serialPort = "";
    private String baudRate = "";
    private String macAddr = "";
    private String deviceName = "";
    private boolean enableProxy;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTimeOut() { return TimeOut; }
    public String getDestIP() { return destIP; }
    public void setDestIP(String destIP) { this.destIP = destIP; }
    public String getDestPort() { return destPort; }
    public void setDestPort(String destPort) { this.destPort = destPort; }
    public void setSerialPort(String serialPort) { this.serialPort = serialPort; }
    public void setBaudRate(String baudRate) { this.baudRate = baudRate; }
    public void setMacAddr(String macAddr) { this.macAddr = macAddr; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setEnableProxy(boolean enableProxy) { this.enableProxy = enableProxy; }
    public boolean isEnableProxy() { return enableProxy; }
}
