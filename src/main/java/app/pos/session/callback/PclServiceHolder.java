/*
 * Gives read and write access to the PclService that a component currently uses.
 */
package app.pos.session.callback;

import com.alnolix.pclservice.PclService;

public interface PclServiceHolder {

    void setPclService(PclService pclService);

    PclService getPclService();
}
