// Stand-in for the phone's MascotCapsule Micro3D v3 Figure: keeps the model's bytes, textures and posture.
package com.mascotcapsule.micro3d.v3;

public class Figure {
	public byte[] data;
	public Texture[] textures;
	public ActionTable action;
	public int actionIndex, frame;

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture[] textures) {
		this.textures = textures;
	}

	public void setPosture(ActionTable action, int actionIndex, int frame) {
		this.action = action;
		this.actionIndex = actionIndex;
		this.frame = frame;
	}

	public void dispose() {
		data = null;
		textures = null;
	}
}
