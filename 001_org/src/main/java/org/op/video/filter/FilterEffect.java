/*
 * Applies one image effect, chosen by name from the job's effect settings, to each frame's Mat in
 * place, and does nothing when that setting is disabled. The effects library is created once per
 * filter and reused for every frame. Any exception is logged, not rethrown.
 */
package org.op.video.filter;

import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

public class FilterEffect implements IFilter {
	private static final String	computingTimeLabel	= JavaApplication.getLabel("cteffect"); //$NON-NLS-1$
	private EffectsLibrary		effectsLibrary		= new EffectsLibrary();
	
	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}
	
	@Override
	public void process(Image2Process img) {
		if ( !img.getJobParts().jpEffect.isEnabled() ) return;
		try {
			String name2find = img.getJobParts().jpEffect.getEffectName();
			Effect effect = effectsLibrary.getEffect(name2find);
			// A null lookup result leaves the frame unchanged instead of failing.
			if ( effect != null ) effect.filter(img.getMat());
		} catch ( Exception ex ) {
			JavaApplication.log(ex);
		}
	}
	
	@Override
	public void setJob(Job job) {
	}
	
}
