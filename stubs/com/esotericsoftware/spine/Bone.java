// Stand-in for the Spine runtime: a bone's local pose and its world transform relative to the skeleton.
package com.esotericsoftware.spine;

import com.badlogic.gdx.math.MathUtils;

public class Bone {
	final Bone parent;
	float x, y, rotation;
	float worldX, worldY, worldRotation;

	Bone (Bone parent, float x, float y, float rotation) {
		this.parent = parent;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
	}

	/** The parent's world transform must be current. */
	void updateWorldTransform () {
		if (parent == null) {
			worldX = x;
			worldY = y;
			worldRotation = rotation;
			return;
		}
		float cos = MathUtils.cosDeg(parent.worldRotation), sin = MathUtils.sinDeg(parent.worldRotation);
		worldX = parent.worldX + x * cos - y * sin;
		worldY = parent.worldY + x * sin + y * cos;
		worldRotation = parent.worldRotation + rotation;
	}

	public float getX () {
		return x;
	}

	public void setX (float x) {
		this.x = x;
	}

	public void setRotation (float rotation) {
		this.rotation = rotation;
	}

	public float getWorldX () {
		return worldX;
	}

	public float getWorldY () {
		return worldY;
	}
}
