/*
 * Bundles the store, terminal and employee. Any null argument is replaced with a
 * default-constructed object, so the fields need no null checks after construction.
 */
package com.ixtavex.ypos.terminal.core.models.sup;

import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;

public class NavHeaderInfo {

    public final Store store;
    /**
     * Not final, unlike the other two, so it can be reassigned later without the constructor's
     * null default.
     */
    public Terminal terminal;
    public final Employee employee;

    public NavHeaderInfo(Store store, Terminal terminal, Employee employee) {
        this.store = store == null ? new Store() : store;
        this.terminal = terminal == null ? new Terminal() : terminal;
        this.employee = employee == null ? new Employee() : employee;
    }
}
