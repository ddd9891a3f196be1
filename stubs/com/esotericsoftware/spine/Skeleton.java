// Stand-in for the Spine runtime: one posable copy of a SkeletonData.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

public class Skeleton {
	final Array<Bone> bones = new Array<Bone>();
	private final Array<Slot> slots = new Array<Slot>();
	private float x, y;

	public Skeleton (SkeletonData data) {
		for (Bone setup : data.bones) {
			Bone parent = setup.parent == null ? null : bones.get(data.bones.indexOf(setup.parent, true));
			bones.add(new Bone(parent, setup.x, setup.y, setup.rotation));
		}
		for (SlotData slotData : data.slots)
			slots.add(new Slot(slotData, bones.get(slotData.boneIndex)));
	}

	/** Bones are stored after their parents, so one pass in order updates every bone. */
	public void updateWorldTransform () {
		for (Bone bone : bones)
			bone.updateWorldTransform();
	}

	/** Nothing in this stand-in depends on a skeleton's own clock, so there is nothing to advance. */
	public void update (float delta) {
	}

	public Array<Slot> getSlots () {
		return slots;
	}

	public float getX () {
		return x;
	}

	public void setX (float x) {
		this.x = x;
	}

	public float getY () {
		return y;
	}

	public void setY (float y) {
		this.y = y;
	}
}
