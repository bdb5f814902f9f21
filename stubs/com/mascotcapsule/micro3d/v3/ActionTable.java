// Stand-in for the phone's MascotCapsule Micro3D v3 ActionTable: keeps the animation's bytes. The stand-in's
// frame count is the big-endian int in the first four bytes (in 1/65536 frames, as setPosture counts them).
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	public byte[] data;

	public ActionTable(byte[] data) {
		this.data = data;
	}

	public int getNumFrames(int action) {
		return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
	}

	public void dispose() {
		data = null;
	}
}
