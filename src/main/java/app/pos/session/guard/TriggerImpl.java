/*
 * Releases, through the given operations, whatever service the holder has when fire runs. Nothing
 * happens when no operations were supplied.
 */
package app.pos.session.guard;

import app.pos.session.callback.PclServiceHolder;
import app.pos.util.PclOperations;

public class TriggerImpl implements Trigger {

    private PclOperations operations;
    private PclServiceHolder holder;

    public TriggerImpl(PclOperations operations, PclServiceHolder holder) {
        this.operations = operations;
        this.holder = holder;
    }

    @Override
    public void fire() {
        if (operations != null) {
            operations.release(holder.getPclService());
        }
    }
}
