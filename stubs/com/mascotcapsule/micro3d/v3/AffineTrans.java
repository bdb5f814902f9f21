// Stand-in for the phone's MascotCapsule Micro3D v3 AffineTrans: a 3x4 matrix in 4.12 fixed point (4096 = 1.0).
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public void setIdentity() {
		set(new int[]{4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
	}

	/** this = this * t (t is applied first). */
	public void mul(AffineTrans t) {
		int[] a = new int[12], b = new int[12], r = new int[12];
		get(a);
		t.get(b);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				long s = (long) a[i * 4] * b[j] + (long) a[i * 4 + 1] * b[4 + j] + (long) a[i * 4 + 2] * b[8 + j];
				r[i * 4 + j] = (int) (s >> 12) + (j == 3 ? a[i * 4 + 3] : 0);
			}
		}
		set(r);
	}

	/** Sets the 3x3 part to a rotation about the axis (length 4096) by angle (4096 = one turn). */
	public void setRotation(Vector3D axis, int angle) {
		double a = angle * Math.PI * 2 / 4096, c = Math.cos(a), s = Math.sin(a), t = 1 - c;
		double x = axis.x / 4096.0, y = axis.y / 4096.0, z = axis.z / 4096.0;
		m00 = fx(t * x * x + c);     m01 = fx(t * x * y - s * z); m02 = fx(t * x * z + s * y);
		m10 = fx(t * x * y + s * z); m11 = fx(t * y * y + c);     m12 = fx(t * y * z - s * x);
		m20 = fx(t * x * z - s * y); m21 = fx(t * y * z + s * x); m22 = fx(t * z * z + c);
	}

	private static int fx(double v) {
		return (int) Math.round(v * 4096);
	}

	public void get(int[] m) {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
	}

	public void set(int[] m) {
		m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
		m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
		m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
	}
}
