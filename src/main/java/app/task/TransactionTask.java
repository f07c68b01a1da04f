/*
 * Base for the POS tasks. Collaborators arrive through setters before execute, and doInBackground
 * runs on a worker thread, delegating through runTask to the subclass's performTransaction. The
 * Boolean that performTransaction returns reaches the subclass's onPostExecute on the UI thread.
 */
package app.task;

import android.os.AsyncTask;

import com.alnolix.pclservice.PclService;

import app.pos.util.Settings2;
import app.pos.io.PclCallback;
import app.pos.session.printer.Controller;
import app.pos.transaction.TransactionInputData;

public abstract class TransactionTask extends AsyncTask<Void, Object, Boolean> {

    protected PclService pclService;
    protected Controller callback;
    protected Settings2 helper = new Settings2();
    protected TransactionInputData terminal;
    protected PclCallback listener;


    @Override
    protected Boolean doInBackground(Void... params) {
        return runTask(params);
    }

    public void setPclService(PclService pclService) {
        this.pclService = pclService;
    }

    public void setTerminal(TransactionInputData terminal) {
        this.terminal = terminal;
    }

    public void setCallback(Controller callback) {
        this.callback = callback;
    }

    public void setListener(PclCallback listener) {
        this.listener = listener;
    }

    /**
     * Indirection between doInBackground and performTransaction; being protected and non-final, it
     * can be overridden to wrap the call.
     */
    protected Boolean runTask(Void... params) {
        return performTransaction();
    }

    protected abstract boolean performTransaction();
}
