package np.app.fixflick.db;

import java.util.Map;
import java.util.WeakHashMap;

import np.app.fixflick.FxApp;

import org.op.tools.app.undo.UndoRedoStep;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

/** keeps each job's settings in the database and records every change as one undo step */
public class JobPersistor implements IJobPersistor {
    private static final JobPersistor INSTANCE = new JobPersistor();
    /** the settings last saved per job: the "before" of the next step */
    private final Map<Job, String> saved = new WeakHashMap<>();
    /**
     * Guards against re-entry on the same thread. synchronized already keeps other threads out.
     */
    private boolean saving = false;

    public static JobPersistor getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized boolean loadSettings(Job job) {
        if (!new JobReader().readSettings(job)) {
            return false;
        }
        // Records the loaded settings as the baseline. Passing true keeps the load itself from
        // becoming an undo step.
        saveSettings(job, true);
        return true;
    }

    /** writes the settings; a change that is no undo or redo becomes an undo step */
    @Override
    public synchronized void saveSettings(Job job, boolean isUndoOrRedo) {
        if (saving) {
            return; // serialising may touch setters
        }
        saving = true;
        try {
            String after = new JobWriter().writeSettings(job);
            // The map has weak keys, so a job dropped elsewhere loses its entry. A job's first
            // save has no "before" and records no step.
            String before = saved.put(job, after);
            // A save that leaves the settings text unchanged pushes no step.
            if (!isUndoOrRedo && before != null && !before.equals(after)) {
                FxApp.getApp().getUndoRedo().push(new JobUndoStep(job, before, after));
            }
        } finally {
            saving = false;
        }
    }

    /** applies the settings before or after a change to the same job */
    private static class JobUndoStep implements UndoRedoStep {
        private final Job job;
        private final String before;
        private final String after;

        JobUndoStep(Job job, String before, String after) {
            this.job = job;
            this.before = before;
            this.after = after;
        }

        private void apply(String settings) {
            job.setUndoingOrRedoing(true);
            // Before and after are whole settings texts, so one step restores every setting of the
            // job at once.
            new JobXml().parseSettings(job, settings);
            job.changed(true);
            job.setUndoingOrRedoing(false);
        }

        @Override
        public void redo() {
            apply(after);
        }

        @Override
        public void undo() {
            apply(before);
        }
    }
}
