/*
 * Drives Mascot Capsule micro3d rendering through static state shared by every caller. initialize
 * must run once before any other method, because each one uses the layout, effect, light or
 * Graphics3D that it creates. A frame runs as render(g), which binds the Graphics and draws the
 * actor, and then endFrame(g), which flushes and releases the same Graphics. pushMatrix and
 * popMatrix save and restore the layout's affine transform in a fixed four-slot stack.
 */
package game;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer3D {
	private static Graphics3D graphics3D;
	private static FigureLayout figureLayout;
	private static Effect3D effect3D;
	private static Light light;
	
	public static Transform camera;
	
	private static ModelInstance actor;
	private static Node scene;

	private static int screenWidth;
	private static int screenHeight;
	
	public static boolean initialized = false;
	/**
	 * Each slot holds the 12 ints that get() copies out of the 3x4 affine transform, and
	 * stackDepth counts the filled slots, from 0 to 4.
	 */
	private static int[][] matrixStack = new int[][]{new int[12], new int[12], new int[12], new int[12]};
	private static int stackDepth = 0; 
	
	
	public static void setScene(Node node) {
		scene = node;
		// The node must be non-null, and renderFrame repeats this applyPosition call after every
		// actor draw.
		node.applyPosition();
	}
	
	public static Node getScene() {
		return scene;
	}
	
	public static void setPerspective(int fov, int near, int far) {
		figureLayout.setPerspective(fov, near, far);
	}
	
	public static void setActor(ModelInstance actor) {
		Renderer3D.actor = actor;
	}
	
	public static void initialize(int width, int height) {
		// A second call prints a message and keeps the earlier size and objects.
		if( initialized ) {
			System.out.println("GameEngine already initialized");
			return;
		}
		
		screenWidth = width;
		screenHeight = height;
		
		figureLayout = new FigureLayout();
		// The projection center is half the screen size, so a 240x320 screen gives (120, 160).
		figureLayout.setCenter(width >> 1, height >> 1);

		camera = new Transform();
		camera.matrix = figureLayout.getAffineTrans();
		
		// 3D related
		graphics3D = new Graphics3D();

		effect3D = new Effect3D();
		effect3D.setShadingType(0);
		effect3D.setTransparency(true);

		// The equal Y and Z components tilt the light diagonally in the Y-Z plane, and both
		// intensities start at 0 until the setters change them.
		Vector3D parallelDir = new Vector3D(0, 24096, 24096);
		light = new Light(parallelDir, 0, 0);
		
		effect3D.setLight(light);

		initialized = true;
	}
	
	public static void render(Graphics g) {
		if( scene != null ) {
			scene.applyTransform();
		} else
			camera.reset();
		
		// Binding must come before renderFrame draws, and each bind needs a matching release in
		// endFrame.
		graphics3D.bind(g);
		
		renderFrame();
	}
	
	public static void flushGraphics() {
		graphics3D.flush();
	}
	
	public static void endFrame(Graphics g) {
		graphics3D.flush();
		graphics3D.release(g);
	}
	
	public static void finishFrame(Graphics g) {
		endFrame(g);
	}
	
	public static void renderActor(ModelInstance actor) {
		// Draws at offset 0,0 with the shared layout and effect, and ignores the actor field.
		graphics3D.renderFigure(actor.figure, 0, 0, figureLayout, effect3D);
	}

	// Light
	public static void setLightingEnabled(boolean enabled) {
		// renderFrame ends by setting the light again, so a disable lasts only until the next
		// frame that has an actor.
		effect3D.setLight( enabled ? light : null );
	}
	
	public static void setAmbientIntensity(int value) {
		light.setAmbientIntensity(value);
	}
	
	public static void setParallelLightIntensity(int value) {
		light.setParallelLightIntensity(value);
	}
	
	public static int getAmbientIntensity() {
		return light.getAmbientIntensity();
	}
	
	public static int getParallelLightIntensity() {
		return light.getParallelLightIntensity();
	}

	// ----------------------------------------- logic stuff --------------------------------------------

	private static void renderFrame() {
		// Without an actor nothing is drawn or flushed, and the light is left as it is.
		if( actor == null ) return;
		
		// render the actor unlit, with the camera translation temporarily replaced
		figureLayout.setParallelSize(screenWidth, screenHeight);
		effect3D.setLight(null);
		
		// The camera translation is saved so that it can be restored after the actor is drawn at
		// the fixed translation (0, 2, 0).
		int xPos = figureLayout.getAffineTrans().m03;
		int yPos = figureLayout.getAffineTrans().m13;
		int zPos = figureLayout.getAffineTrans().m23;
			
		figureLayout.getAffineTrans().m03 = 0;
		figureLayout.getAffineTrans().m13 = 2;
		figureLayout.getAffineTrans().m23 = 0;
		
		actor.render();
		
		// Fastidio! rehago la camara para otrar vez
		figureLayout.getAffineTrans().m03 = xPos; 
		figureLayout.getAffineTrans().m13 = yPos; 
		figureLayout.getAffineTrans().m23 = zPos;
		
		// Reapplies the scene position after the translation has been restored, just as setScene
		// does.
		if( scene != null )
			scene.applyPosition();
		graphics3D.flush();
		
		effect3D.setLight(light);
	}

	public static void pushMatrix() {
		// If all four slots are full, the push prints a message and saves nothing.
		if( stackDepth < matrixStack.length ) {
			figureLayout.getAffineTrans().get(matrixStack[stackDepth++]);
		} else
			System.out.println("No caben mas matrices en la pilaaa!!!");
	}
	
	public static void popMatrix() {
		if( stackDepth > 0 ) {
			figureLayout.getAffineTrans().set(matrixStack[--stackDepth]);
		} else
			System.out.println("No hacer un pop sin hacer un push");
	}
}
