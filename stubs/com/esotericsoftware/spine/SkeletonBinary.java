// Stand-in for the Spine runtime: no served version fits libGDX 0.9.9, so this reads a plain layout of its own.
package com.esotericsoftware.spine;

import java.io.DataInputStream;
import java.io.IOException;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Reads a skeleton file written with DataOutputStream, big-endian:
 * <pre>
 * int boneCount, then per bone:   UTF name, int parentIndex (-1 for the root), float x, float y, float rotation
 * int slotCount, then per slot:   UTF name, int boneIndex, UTF attachmentName
 * int animationCount, then per animation: UTF name, int timelineCount, then per timeline:
 *     int boneIndex, int keyCount, then per key: float time, float rotation (degrees)
 * </pre>
 * Bones come after their parents. Each attachment is the atlas region of that name.
 */
public class SkeletonBinary {
	private final TextureAtlas atlas;

	public SkeletonBinary (TextureAtlas atlas) {
		this.atlas = atlas;
	}

	public SkeletonData readSkeletonData (FileHandle file) {
		DataInputStream input = new DataInputStream(file.read());
		try {
			SkeletonData data = new SkeletonData();
			for (int i = 0, n = input.readInt(); i < n; i++) {
				input.readUTF(); // the bone's name
				int parent = input.readInt();
				data.bones.add(new Bone(parent < 0 ? null : data.bones.get(parent), input.readFloat(), input.readFloat(),
					input.readFloat()));
			}
			for (int i = 0, n = input.readInt(); i < n; i++) {
				String name = input.readUTF();
				int bone = input.readInt();
				data.slots.add(new SlotData(name, bone, atlas.findRegion(input.readUTF())));
			}
			for (int i = 0, n = input.readInt(); i < n; i++) {
				Animation animation = new Animation(input.readUTF());
				for (int t = 0, timelines = input.readInt(); t < timelines; t++) {
					int bone = input.readInt();
					int keys = input.readInt();
					float[] frames = new float[keys * 2];
					for (int k = 0; k < frames.length; k++)
						frames[k] = input.readFloat();
					animation.addTimeline(bone, frames);
				}
				data.animations.add(animation);
			}
			return data;
		} catch (IOException ex) {
			throw new GdxRuntimeException("Error reading skeleton file: " + file, ex);
		} finally {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}
	}
}
