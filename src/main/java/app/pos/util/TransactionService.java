/*
 * Runs a transaction task on a PCL service. Before the task starts, it passes its own PclCallback
 * to the service's a method and marks itself locked; release later passes the same callback to b
 * and clears the flag.
 */
package app.pos.util;

import app.pos.io.PclCallback;
import app.pos.session.printer.Controller;
import app.pos.transaction.TransactionInputData;
import app.pos.core.util.model.TaskType;
import app.task.TaskFactory;
import app.task.TransactionTask;

import com.alnolix.pclservice.PclService;

public class TransactionService implements PclOperations {

    private PclCallback pclSession;
    /**
     * True between a successful acquire and the next release, so repeated acquires or releases
     * call a or b at most once each.
     */
    private boolean locked = false;
    private TaskFactory taskFactory;
    private TransactionTask currentTask;

    public TransactionService(Controller controller) {
        this.taskFactory = new TaskFactory(controller);
        this.pclSession = new PclCallback();
        this.locked = false;
    }

    @Override
    public void execute(PclService pclService, TransactionInputData input) {
        // Acquire comes first so the callback is handed over before the task runs. A null service
        // skips this step and leaves locked false.
        acquire(pclService);
        currentTask = taskFactory.createTask(TaskType.TRANSACTION);
        currentTask.setPclService(pclService);
        pclSession.setService(pclService);
        currentTask.setTerminal(input);
        currentTask.setListener(pclSession);
        currentTask.execute();
    }

    @Override
    public void release(PclService pclService) {
        if (pclSession != null && locked && pclService != null) {
            locked = false;
            pclService.b(pclSession);
        }
    }

    public void acquire(PclService pclService) {
        if (pclSession != null && !locked && pclService != null) {
            locked = true;
            pclService.a(pclSession);
        }
    }

}
