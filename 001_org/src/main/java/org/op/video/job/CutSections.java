/*
 * Keeps the ordered list of cut sections for one job. The duration and frame totals add up only
 * enabled sections. getCutSectionJobs turns each enabled section into a cloned job that holds only
 * that section, labelled with the section's position in the list.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;

public class CutSections {
    private final List<CutSection> sections = new ArrayList<>();
    private final Job job;
    public CutSections(Job job) {
        this.job = job;
    }

    public void add(CutSection cutSection) {
        sections.add(cutSection);
    }

    public void addAll(CutSections cutSections) {
        sections.addAll(cutSections.getList());
    }

    public void clear() {
        sections.clear();
    }

    public CutSection get(int idx) {
        return sections.get(idx);
    }

    public List<Job> getCutSectionJobs() {
        List<Job> r = new ArrayList<Job>();
        // The counter starts at 1 and advances for every section, enabled or not, so labels keep
        // the position in the full list; for example, with section 1 disabled and section 2
        // enabled, the only job gets suffix _2.
        int cutSectionIdx = 1;
        for (CutSection cs : this.getList()) {
            if (cs.isEnabled()) {
                Job newJob = (Job)job.clone();
                newJob.additionalNamingInfo = JavaApplication.getLabel("csect")+"_" + cutSectionIdx;
                // Job.clone already added all of this job's sections to the clone. They are
                // cleared here so the new job renders only this section, which is shared with the
                // original and not copied.
                newJob.getCutSections().getList().clear();
                newJob.getCutSections().getList().add(cs);
                r.add(newJob);
            }
            cutSectionIdx++;
        }    	
        return r;
    }

    public long getDurationMs() {
        long durationMs = 0;
        for (CutSection cs : this.getList()) {
            if (cs.isEnabled()) {
                durationMs += cs.getDurationMs();
            }
        }    	
        return durationMs;
    }

    public int getFramesCount() {
        int framecount = 0;
        for (CutSection cs : this.getList()) {
            if (cs.isEnabled()) {
                framecount += cs.getDurationFrames();
            }
        }
        return framecount;
    }

    public List<CutSection> getList() {
        // This returns the live list, not a copy; getCutSectionJobs changes a clone's sections
        // through it.
        return sections;
    }

    public boolean isFrameInActiveCutSection(int currentFrame) {
        for (CutSection cs : this.getList()) {
            // Both bounds are inclusive, so a frame equal to endFrame still counts as inside.
            if (cs.isEnabled() && cs.getStartFrame() <= currentFrame && cs.getEndFrame() >= currentFrame) {
                return true;
            }
        }
        return false;
    }

    public void remove(CutSection cutSection) {
        sections.remove(cutSection);
    }

    public int size() {
        return sections.size();
    }
}
