/*
 * Mutable public-field record of register data: a cashier name, four integer codes, two strings
 * and two flags.
 */
package com.ixtavex.ypos.terminal.mspos;

public class MsPosRegisterInfo {
    public String cashier;
    public int corr_reason;
    public int op_mode;
    public int tax;
    public int agent;
    public String reg_num;
    public String inn;
    public boolean lottery;
    public boolean gambling;
}
