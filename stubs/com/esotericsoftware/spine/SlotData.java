// Stand-in for the Spine runtime: a slot's name, its bone and the region drawn for it.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class SlotData {
	private final String name;
	final int boneIndex;
	final TextureRegion region;

	SlotData (String name, int boneIndex, TextureRegion region) {
		this.name = name;
		this.boneIndex = boneIndex;
		this.region = region;
	}

	public String getName () {
		return name;
	}
}
