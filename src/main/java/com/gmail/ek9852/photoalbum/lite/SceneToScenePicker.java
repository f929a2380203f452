/*
 * Reuses ScenesPicker's checklist, storage and fallback with its own key and names, so transitions
 * are chosen and read back like scenes.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Picks the effects that hand one scene over to the next, stored under "pref_scene_to_scene"
 * like the scenes themselves.
 */
public class SceneToScenePicker extends ScenesPicker {
	/** The scene-to-scene effects, by class name. */
	static final String[] EFFECTS = { "FadeEffect", "CircleEffect", "GlowLightEffect" };

	public SceneToScenePicker() {
		super("pref_scene_to_scene", EFFECTS);
	}
}
