/*
 * Turns a list of frame-to-frame motions into per-frame offsets from a smoothed path.
 * getSmoothFrameTrans sums the deltas into an accumulated trajectory, movingAverage smooths it
 * over a window, and differenceFromSmoothed returns for each frame the trajectory minus the
 * smoothed value, giving one output per input.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

public class Trans2DListCalc {

	/**
	 * Averages each entry with up to smoothingRadius neighbours on each side, clipping the window
	 * at the list ends; with radius 1 the values 1, 2, 3 become 1.5, 2, 2.5.
	 */
	private static List<Trans2D> movingAverage(List<Trans2D> trans, int smoothingRadius) {
        List<Trans2D> smoothedTrajectory = new ArrayList<>();
        for(int i = 0; i < trans.size(); i++) {
            double sum_x = 0;
            double sum_y = 0;
            double sum_a = 0;
            int count = 0;

            for (int j = -smoothingRadius; j <= smoothingRadius; j++) {
                if (((i + j) >= 0) && ((i + j) < trans.size())) {
                    Trans2D trans2D = trans.get(i + j);

                    sum_x += trans2D.getX();
                    sum_y += trans2D.getY();
                    sum_a += trans2D.getA();

                    count++;
                }
            }

            double avg_x = sum_x / count;
            double avg_y = sum_y / count;
            double avg_a = sum_a / count;

            smoothedTrajectory.add(new Trans2D(avg_x, avg_y, avg_a));
        }
        return smoothedTrajectory;
    }

    /**
     * Example with radius 1 and x deltas 1, 1, 1: trajectory 1, 2, 3, smoothed 1.5, 2, 2.5, result
     * 1 - 0 × 1.5 = 1, then 2 - 2 = 0 and 3 - 2.5 = 0.5. An empty input gives an empty list.
     */
    public List<Trans2D> getSmoothFrameTrans(List<Trans2D> prevToCurTransformation, int smoothingRadius) {
        List<Trans2D> trajectory = new ArrayList<>(); // trajectory at all frames

        double sum_x = 0;
        double sum_y = 0;
        double sum_a = 0;
        for (Trans2D trans2D : prevToCurTransformation) {

            sum_x += trans2D.getX();
            sum_y += trans2D.getY();
            sum_a += trans2D.getA();

            // Accumulated trajectory up to this frame
            trajectory.add(new Trans2D(sum_x, sum_y, sum_a));
        }

        List<Trans2D> smoothedTrajectory = movingAverage(trajectory, smoothingRadius); // smoothed trajectory at all frames

        List<Trans2D> frameTransForms = differenceFromSmoothed(trajectory, smoothedTrajectory, smoothingRadius);

        return frameTransForms;
    }

	private static List<Trans2D> differenceFromSmoothed(List<Trans2D> trajectory, List<Trans2D> smoothedTrajectory, int smoothingRadius) {
        List<Trans2D> frameTransForms = new ArrayList<>();

        // Calculate difference in smoothed and un-smoothed trajectory values
        for (int i = 0; i < trajectory.size(); i++) {
        	Trans2D trajFrame = trajectory.get(i);
        	Trans2D smothFrame = smoothedTrajectory.get(i);

            // Scaling smoothening ratio for the start frames
            double coef;
            // Frames before smoothingRadius subtract only i / smoothingRadius of the smoothed
            // value, so frame 0 keeps its full trajectory; with radius 0 this branch never runs.
            if(i < smoothingRadius) {
                coef = (double)i / (double)smoothingRadius;
            }else {
                coef = 1;
            }

            double dxS = trajFrame.getX() - coef * smothFrame.getX(); // rate of progression along x smothened
            double dyS = trajFrame.getY() - coef * smothFrame.getY(); // rate of progression along y smothened
            double daS = trajFrame.getA() - coef * smothFrame.getA(); // rate of progression of angle smothened

            // Storing transformations
            frameTransForms.add(new Trans2D(dxS, dyS, daS));
        }

		return frameTransForms;
	}

}
