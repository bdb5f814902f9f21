/*
 * Holds a position, a uniform scale and a Transform, and pushes them into the shared Renderer3D
 * state: the position goes to setPerspective and the transform becomes the camera.
 */
package game;

/**
 * Lightweight node with a position and scale.
 */
public class Node {

    static {
        new Transform(-4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, -4096, 0);
    }

    public Transform transform;

    public int x;
    public int y;
    public int z;
    public int scale;

    public Node(int x, int y, int z, int scale) {
        this.transform = new Transform();
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
    }

    public final void applyPosition() {
        Renderer3D.setPerspective(x, y, z);
    }

    public final void setPlacement(int x, int y, int z, int scale) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
        // Only the node that Renderer3D reports as its scene re-applies the position at once; any
        // other node just stores it.
        if (this == Renderer3D.getScene()) {
            Renderer3D.setPerspective(x, y, z);
        }
    }

    public final void applyTransform() {
        Renderer3D.camera.copyFrom(transform);
        Renderer3D.camera.scale(scale, scale, scale);
        // Order matters here: the camera starts as a copy, is scaled and rotated, and only then
        // inverted.
        Renderer3D.camera.rotate(0, 0, 4096, 2048);
        Renderer3D.camera.invert();
    }
}
