/*
 * Joins the service-holder and gate roles into one type, which PclTerminal implements.
 */
package app.pos.session;

import app.pos.session.callback.PclServiceHolder;
import app.pos.session.printer.Gate;

public interface Terminal2 extends PclServiceHolder, Gate {

}
