/*
 * Holds the terminal-list reply of PaymentSenseApi.getTerminals as public fields, and the nested
 * Terminal also serves alone as the reply of getTerminal.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models;

import java.util.List;

public class PSTerminalsResponse
{
    public List<Terminal> terminals;
    public static class Terminal
    {
        public List<String> capabilities;
        public String tpi;
        public String status;
        public String location;
        public String currency;
    }
}
