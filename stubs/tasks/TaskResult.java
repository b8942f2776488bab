// Stand-in for a pending task result, the target of ActionRunnable's second constructor.
package tasks;

public class TaskResult {
}
