// Stand-in for the phone's MascotCapsule Micro3D v3 Texture: keeps the BMP's bytes; nothing is drawn with them.
package com.mascotcapsule.micro3d.v3;

public class Texture {
	public byte[] data;
	public boolean forModel;

	public Texture(byte[] data, boolean forModel) {
		this.data = data;
		this.forModel = forModel;
	}

	public void dispose() {
		data = null;
	}
}
