// Stand-in for the phone's MascotCapsule Micro3D v3 Vector3D: an integer vector, 4096 = unit length.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x, y, z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		set(x, y, z);
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3D v) {
		set(v.x, v.y, v.z);
	}

	/** Scales the vector to length 4096. */
	public void unit() {
		double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (len > 0) {
			set((int) Math.round(x * 4096 / len), (int) Math.round(y * 4096 / len), (int) Math.round(z * 4096 / len));
		}
	}

	/** Cross product a x b, in 4.12 fixed point. */
	public static Vector3D outerProduct(Vector3D a, Vector3D b) {
		return new Vector3D((int) (((long) a.y * b.z - (long) a.z * b.y) >> 12),
				(int) (((long) a.z * b.x - (long) a.x * b.z) >> 12),
				(int) (((long) a.x * b.y - (long) a.y * b.x) >> 12));
	}
}
