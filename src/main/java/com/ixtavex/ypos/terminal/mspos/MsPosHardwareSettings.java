/*
 * Plain data holder for hardware settings: organisation and addresses, receipt header and trailer
 * lines, the ofd connection (name, host name, port, inn), and phone and tax data for cashier,
 * agents, contractors and transfer operators. It has public fields and no behaviour.
 */
package com.ixtavex.ypos.terminal.mspos;

import java.util.List;

/**
 * Mspos hardware configuration settings.
 */
public class MsPosHardwareSettings {

    public String org_name, org_address;
    public String physical_address;
    public String sender_email;
    public List<String> header_lines;
    public List<String> trailer_lines;
    public String fn_server_address;
    public String vending_serial;
    public String ofd_name, ofd_hostname;
    /**
     * Being an int, ofd_port defaults to 0 when it is not set.
     */
    public int ofd_port;
    public String ofd_inn;
    public String receipt_check_uri;

    public String tax_id_cashier;

    public String pay_agent_tel_num;
    public String pay_agent_operation;

    public String contractor_tel_num;

    public String transfer_oper_name, transfer_oper_address, transfer_oper_tax_id, transfer_oper_tel_num;
    public String commission_agent_tel_num;
}
