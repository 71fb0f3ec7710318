/*
 * Holds the configuration key names, all under the husky.flow prefix. ControlledJob reads the job
 * name key, the setup, cleanup and monitor class keys, and the delete-dir key.
 */
package com.taobao.husky.flow;

public final class Config {
    /**
     * The value also prefixes per-job switches: "<name>.cancel" and "<name>.force" are read as
     * booleans during setup.
     */
    public static final String JOB_NAME = "husky.flow.job.name";
    public static final String NODE_NAME = "husky.flow.node.name";

    public static final String JOB_FACTORY_CLASS = "husky.flow.job.factory.class";

    public static final String JOB_SETUP_CLASS = "husky.flow.job.setup.class";
    public static final String JOB_CLEANUP_CLASS = "husky.flow.job.cleanup.class";
    public static final String JOB_MONITOR_CLASS = "husky.flow.job.monitor.class";

    public static final String JOB_SAVE_COUNTER = "husky.flow.job.save.counter";
    /**
     * Comma-separated paths, parsed like input paths, that are deleted only after a successful
     * cleanup hook.
     */
    public static final String JOB_DELETE_DIR = "husky.flow.job.delete.dir";

    public static final String EXEC_COMMAND = "husky.flow.exec.command";
    public static final String EXEC_ENV = "husky.flow.exec.env";
    public static final String EXEC_WORKDIR = "husky.flow.exec.workdir";

    public static final String JOB_MONITOR = "husky.flow.job.monitor";

    public static final String ONIM_DEADLINE = "husky.flow.onim.deadline";

    public static final String SNIM_URL_PREFIX = "husky.flow.snim.url.prefix";
    public static final String SNIM_ID = "husky.flow.snim.id";

    public static final String FMIM_DONE_FLAG = "husky.flow.fmim.done.flag";
}
