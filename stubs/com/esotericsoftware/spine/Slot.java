// Stand-in for the Spine runtime: a slot of one skeleton, bound to that skeleton's bone.
package com.esotericsoftware.spine;

public class Slot {
	private final SlotData data;
	private final Bone bone;

	Slot (SlotData data, Bone bone) {
		this.data = data;
		this.bone = bone;
	}

	public SlotData getData () {
		return data;
	}

	public Bone getBone () {
		return bone;
	}
}
