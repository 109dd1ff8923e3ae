// Stand-in for the manufacturing common thread pool utility: the shared executor and its task types.
package kd.bd.mpdm.common.utils;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

public class MMCCommonThreadPoolUtil {
    private static final ThreadExecutorService EXECUTOR = new ThreadExecutorService();

    public static ThreadExecutorService getThreadExecutorService() {
        return EXECUTOR;
    }

    /** The kinds of task the pool runs. */
    public enum TaskTypeEnum {
        PMC_TASK("pmc_task");

        private final String taskTypeName;

        TaskTypeEnum(String taskTypeName) {
            this.taskTypeName = taskTypeName;
        }

        public String getTaskTypeName() {
            return taskTypeName;
        }
    }
}
