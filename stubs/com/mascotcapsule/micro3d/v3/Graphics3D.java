// Stand-in for the phone's MascotCapsule Micro3D v3 Graphics3D, the 3D renderer: it draws no 3D. It binds to
// the canvas's Graphics and counts the figures it is asked to draw.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public Graphics target;
	public int figuresDrawn;

	public void bind(Graphics g) {
		target = g;
	}

	public void release(Graphics g) {
		target = null;
	}

	public void flush() {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
		figuresDrawn++;
	}
}
