/*
 * Stores analysis results for one job: a list of frame transformations and histogram data, both
 * raw counts and a min/max crop. Each setter calls job.changed(false), so new results are
 * persisted. The three values are saved and restored as one map keyed by the public constants.
 */
package org.op.video.job;

import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.video.analyzer.MinMax;

public class JobAnalysisData {
    public static final String FRAME_TRANSFORMATION_CAMSHAKE = "framestranscamshake";

    public static final String HISTOGRAM_MINMAX = "histogram_minmax";
    public static final String HISTOGRAM_HIST = "histogram_hist";

    private final Job job;
    private List<Trans2D> frameTransList = null;
    private long[] histogramHist = null;
    private MinMax histogramMinMax = null;

    public JobAnalysisData(Job j) {
        this.job = j;
    }

    public List<Trans2D> getFrameTransList() {
        return frameTransList;
    }

    /**
     * returns the raw histogram
     */
    public long[] getHistogramHist() {
        return this.histogramHist;
    }

    public MinMax getHistogramMinMax() {
        return this.histogramMinMax;
    }

    public HashMap<String,Object> getPersistableData() {
        // Null values are stored too, so the map always holds all three keys.
        HashMap<String,Object> persistMap = new HashMap<>();
        persistMap.put(FRAME_TRANSFORMATION_CAMSHAKE, frameTransList);
        persistMap.put(HISTOGRAM_MINMAX, histogramMinMax);
        persistMap.put(HISTOGRAM_HIST, histogramHist);

        return persistMap;
    }

    public void setFrameTransList(List<Trans2D> frameTransList) {
        this.frameTransList = frameTransList;
        this.job.changed(false);
    }

    public void setHistogramHist(long[] hist) {
        this.histogramHist = hist;
        this.job.changed(false);
    }

    public void setHistogramMinMax(MinMax minmax) {
        this.histogramMinMax= minmax;
        this.job.changed(false);
    }

    @SuppressWarnings("unchecked")
    public void setPersistedData(HashMap<String,Object> analysisData) {
        // The three entries are restored in order, and each setter triggers its own save. If a
        // cast fails, for example because the minmax entry is not a MinMax, all three are reset to
        // null.
        try {
            setFrameTransList((List<Trans2D>) analysisData.get(FRAME_TRANSFORMATION_CAMSHAKE));
            setHistogramMinMax((MinMax) analysisData.get(HISTOGRAM_MINMAX));
            setHistogramHist((long[])analysisData.get(HISTOGRAM_HIST));
        } catch (Exception e) {
            setFrameTransList(null);
            setHistogramMinMax(null);
            setHistogramHist(null);
        }
    }

}
