// Stand-in for the Spine runtime: draws each slot's region from its bone, along the bone's world rotation.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class SkeletonRenderer {
	public void draw (SpriteBatch batch, Skeleton skeleton) {
		for (Slot slot : skeleton.getSlots()) {
			TextureRegion region = slot.getData().region;
			if (region == null) continue;
			Bone bone = slot.getBone();
			float width = region.getRegionWidth(), height = region.getRegionHeight();
			batch.draw(region, skeleton.getX() + bone.worldX, skeleton.getY() + bone.worldY - height / 2, 0, height / 2, width,
				height, 1, 1, bone.worldRotation);
		}
	}
}
