// Stand-in for the phone's MascotCapsule Micro3D v3 Effect3D: shading settings, kept and not used.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public int shading;
	public boolean transparency;
	public Light light;

	public void setShadingType(int shading) {
		this.shading = shading;
	}

	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}

	public void setLight(Light light) {
		this.light = light;
	}
}
