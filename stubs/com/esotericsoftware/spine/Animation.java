// Stand-in for the Spine runtime: keyed bone rotations, linearly interpolated.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

public class Animation {
	final String name;
	private final IntArray timelineBones = new IntArray();
	private final Array<float[]> timelineFrames = new Array<float[]>();
	private float duration;

	Animation (String name) {
		this.name = name;
	}

	/** @param frames time and rotation pairs, in increasing time. */
	void addTimeline (int boneIndex, float[] frames) {
		timelineBones.add(boneIndex);
		timelineFrames.add(frames);
		if (frames.length > 0) duration = Math.max(duration, frames[frames.length - 2]);
	}

	/** Sets each keyed bone's rotation for the time; with loop the time wraps at the animation's last key. */
	public void apply (Skeleton skeleton, float time, boolean loop) {
		if (loop && duration > 0) time %= duration;
		for (int i = 0; i < timelineFrames.size; i++) {
			float[] frames = timelineFrames.get(i);
			if (frames.length == 0) continue;
			skeleton.bones.get(timelineBones.get(i)).setRotation(rotationAt(frames, time));
		}
	}

	private static float rotationAt (float[] frames, float time) {
		if (time <= frames[0]) return frames[1];
		for (int k = 2; k < frames.length; k += 2) {
			if (time <= frames[k]) {
				float alpha = (time - frames[k - 2]) / (frames[k] - frames[k - 2]);
				return frames[k - 1] + (frames[k + 1] - frames[k - 1]) * alpha;
			}
		}
		return frames[frames.length - 1];
	}
}
