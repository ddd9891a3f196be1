// Stand-in for the Spine runtime: the setup pose, slots and animations read by SkeletonBinary.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

public class SkeletonData {
	final Array<Bone> bones = new Array<Bone>();
	final Array<SlotData> slots = new Array<SlotData>();
	final Array<Animation> animations = new Array<Animation>();

	public Animation findAnimation (String name) {
		for (Animation animation : animations)
			if (animation.name.equals(name)) return animation;
		return null;
	}
}
