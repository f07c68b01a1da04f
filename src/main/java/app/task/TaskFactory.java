/*
 * Maps a TaskType to a new task and attaches the shared Controller as its callback; an
 * unrecognised or null type yields null. The service, terminal and listener are left for the
 * caller to set.
 */
package app.task;

import app.pos.core.util.model.TaskType;
import app.pos.session.printer.Controller;

public class TaskFactory {
    private Controller callback;

    public TaskFactory(Controller callback) {
        this.callback = callback;
    }

    public TransactionTask createTask(TaskType type) {
        TransactionTask task = null;
        if (type == TaskType.GET_INFO) {
            task = new GetInfoTask();
        } else if (type == TaskType.TRANSACTION) {
            task = new SendTransactionTask();
        } else if (type == TaskType.GET_MERCHANT_ID_GROUP) {
            task = new GetMerchantIdGroupTask();
        }

        if (task != null) {
            task.setCallback(callback);
        }
        return task;
    }
}
