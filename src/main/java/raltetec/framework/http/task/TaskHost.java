/*
 * Forwards each task callback to the TaskHost given to setTaskHost and does nothing while none is
 * set; when hosts are chained, a call passes down the chain.
 */
package raltetec.framework.http.task;

public class TaskHost {

    private TaskHost taskHost;

    public void onCancelled(int requestCode) {
        if (taskHost != null) {
            taskHost.onCancelled(requestCode);
        }
    }

    public void onPostExecute(int requestCode, ApiResult apiResult) {
        if (taskHost != null) {
            taskHost.onPostExecute(requestCode, apiResult);
        }
    }

    public void onPreExecute(int requestCode) {
        if (taskHost != null) {
            taskHost.onPreExecute(requestCode);
        }
    }

    public void setTaskHost(TaskHost taskHost) {
        this.taskHost = taskHost;
    }
}
