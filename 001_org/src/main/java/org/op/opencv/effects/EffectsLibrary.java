/*
 * Creates one instance of each effect at construction and indexes them by the name each reports.
 * Effects can then be looked up by name, or their names listed in sorted form.
 */
package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.ListTools;

public class EffectsLibrary {
	
	private final HashMap<String, Effect> effectsByName = new HashMap<String, Effect>();

	public EffectsLibrary() {
		register(new EffectDesert());
		register(new EffectFairy());
		register(new EffectFog());
		register(new EffectGlow());
		register(new EffectPiano());
		register(new EffectHeat());
		register(new EffectSummer());
		register(new EffectSandblasted());
		register(new EffectRiver());
		register(new EffectDust());
		register(new EffectSteel());
		register(new EffectVelvet());
		register(new EffectJungle());
		register(new EffectMono1());
		register(new EffectMono2());
	}
	
	// --- Private

	private void register(Effect effect) {
		// An effect reporting an already used name replaces the earlier one.
		effectsByName.put(effect.getName(), effect);
	}
	
	// --- Public
	
	public Effect getEffect(String name) {
		// Null is guarded explicitly because a HashMap accepts a null key; unknown names also
		// yield null.
		if (name == null) {
			return null;
		}
		return effectsByName.get(name);
	}
	
	public List<String> getEffectNames() {
		// A fresh list is returned, so callers can reorder or edit it without touching the
		// registry.
		List<String> list = new ArrayList<String>(); 
		list.addAll(effectsByName.keySet());
		ListTools.sort(list);
		return list;
	}

}
