/*
 * Holds the PclService for one session and answers the gate's ensureReady by calling release on a
 * BusyFlag. The flag is created in the constructor, so each terminal owns its own.
 */
package app.pos.session;

import app.pos.BusyFlag;

import com.alnolix.pclservice.PclService;

public class PclTerminal implements Terminal2 {
    private PclService pclService;
    private BusyFlag handler;

    public PclTerminal() {
        handler = new BusyFlag();
    }

    @Override
    public void setPclService(PclService pclService) {
        this.pclService = pclService;
    }

    @Override
    public PclService getPclService() {
        return pclService;
    }

    @Override
    public void ensureReady() {
        handler.release();
    }

    public BusyFlag getHandler() {
        return handler;
    }
}
