package np.app.fixflick.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.op.video.job.Job;

/** a job in the program's list */
public class JobModel {
    private final Job job;

    public JobModel(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    /** for each model the jobs to export: one per enabled cut section when exported individually, else the job itself */
    public static Map<JobModel, List<JobModel>> getJobsMap(List<JobModel> models) {
        // Keeps the order of the list, so export runs in list order.
        Map<JobModel, List<JobModel>> map = new LinkedHashMap<>();
        for (JobModel model : models) {
            Job job = model.getJob();
            // Images, and videos not split by section, export as themselves.
            if (job.isImage() || !job.getOutputSettings().isExportSectionsIndividually()) {
                map.put(model, Collections.singletonList(model));
                continue;
            }
            List<JobModel> jobs = new ArrayList<>();
            for (Job sectionJob : job.getCutSections().getCutSectionJobs()) {
                // Fresh models on every call. A video with no sections listed gets an empty list,
                // so nothing of it is exported.
                jobs.add(new JobModel(sectionJob));
            }
            map.put(model, jobs);
        }
        return map;
    }
}
