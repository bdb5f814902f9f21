// Stand-in for the phone's MascotCapsule Micro3D v3 Light: a direction and two intensities.
package com.mascotcapsule.micro3d.v3;

public class Light {
	public Vector3D direction;
	private int ambient, parallel;

	public Light(Vector3D direction, int ambient, int parallel) {
		this.direction = direction;
		this.ambient = ambient;
		this.parallel = parallel;
	}

	public void setAmbientIntensity(int value) {
		ambient = value;
	}

	public void setParallelLightIntensity(int value) {
		parallel = value;
	}

	public int getAmbientIntensity() {
		return ambient;
	}

	public int getParallelLightIntensity() {
		return parallel;
	}
}
