// Stand-in for the phone's MascotCapsule Micro3D v3 FigureLayout: the view matrix and projection settings.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans trans = new AffineTrans();
	public int centerX, centerY, near, far, fov, parallelWidth, parallelHeight;

	public FigureLayout() {
		trans.setIdentity();
	}

	public AffineTrans getAffineTrans() {
		return trans;
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setPerspective(int near, int far, int fov) {
		this.near = near;
		this.far = far;
		this.fov = fov;
	}

	public void setParallelSize(int width, int height) {
		parallelWidth = width;
		parallelHeight = height;
	}
}
