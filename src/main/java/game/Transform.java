/*
 * Wraps a MascotCapsule AffineTrans in 4.12 fixed point, where 4096 stands for 1.0, and changes it
 * in place. The scratch objects used for rotations, copies and lookAt vectors are static and
 * shared by every instance. Calls on different instances from separate threads would therefore
 * overwrite each other's temporaries. Element reads go through a cache that each change
 * invalidates.
 */
package game;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * 3x4 transform wrapper.
 */
public final class Transform {

    public static Vector3D axis = new Vector3D();
    public static AffineTrans rotation = new AffineTrans();
    public static int[] tmpMatrix = new int[12];

    public AffineTrans matrix;

    /**
     * Despite the name, true means cache holds the current matrix. Every mutator sets it false, so
     * the next getElement refetches.
     */
    private boolean dirty;
    private int[] cache;

    private static Vector3 sideVector = new Vector3();
    private static Vector3 upCorrected = new Vector3();
    private static Vector3 upVector = new Vector3();
    private static Vector3 dirVector = new Vector3();

    public Transform() {
        init();
    }

    public Transform(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21, int m22, int m23) {
        init();
        setElement(0, m00);
        setElement(1, m01);
        setElement(2, m02);
        setElement(3, m03);
        setElement(4, m10);
        setElement(5, m11);
        setElement(6, m12);
        setElement(7, m13);
        setElement(8, m20);
        setElement(9, m21);
        setElement(10, m22);
        setElement(11, m23);
    }

    private void init() {
        matrix = new AffineTrans();
        matrix.setIdentity();
        dirty = false;
        cache = new int[16];
    }

    public final void reset() {
        matrix.setIdentity();
        dirty = false;
    }

    /**
     * Translate in local space.
     */
    public final void translate(int x, int y, int z) {
        // Adds the local offset, rotated by the upper 3x3, to the translation column; the shift
        // applies after the sum. With identity, x = 100 adds 100*4096>>12 = 100 to m03.
        matrix.m03 += x * matrix.m00 + y * matrix.m01 + z * matrix.m02 >> 12;
        matrix.m13 += x * matrix.m10 + y * matrix.m11 + z * matrix.m12 >> 12;
        matrix.m23 += x * matrix.m20 + y * matrix.m21 + z * matrix.m22 >> 12;
        dirty = false;
    }

    /**
     * Rotate about the given axis.
     */
    public final void rotate(int x, int y, int z, int angle) {
        axis.set(x, y, z);

        rotation.setIdentity();
        // The shared rotation scratch is rebuilt from axis and angle, then folded into matrix with
        // mul.
        rotation.setRotation(axis, angle);
        matrix.mul(rotation);

        dirty = false;
    }

    /**
     * Scale, 4.12 fixed point.
     */
    public final void scale(int sx, int sy, int sz) {
        rotation.setIdentity();
        // The identity diagonal is 4096, so each entry becomes the scale itself: sx = 8192 doubles
        // the x axis and 2048 halves it.
        rotation.m00 = rotation.m00 * sx >> 12;
        rotation.m11 = rotation.m11 * sy >> 12;
        rotation.m22 = rotation.m22 * sz >> 12;

        matrix.mul(rotation);

        dirty = false;
    }

    /**
     * Builds a rigid-body inverse by transposing the 3x3 part and setting the translation to minus
     * the transposed 3x3 times the old translation. The result is the exact inverse only when the
     * 3x3 part is orthonormal.
     */
    public final void invert() {
        matrix.get(tmpMatrix);

        tmpMatrix[0] = matrix.m00;
        tmpMatrix[1] = matrix.m10;
        tmpMatrix[2] = matrix.m20;

        tmpMatrix[4] = matrix.m01;
        tmpMatrix[5] = matrix.m11;
        tmpMatrix[6] = matrix.m21;

        tmpMatrix[8] = matrix.m02;
        tmpMatrix[9] = matrix.m12;
        tmpMatrix[10] = matrix.m22;

        // The translation is negated before the shift. With identity and m03 = 100 the result is
        // -(4096*100) >> 12 = -100.
        tmpMatrix[3] = -(matrix.m00 * matrix.m03 + matrix.m10 * matrix.m13 + matrix.m20 * matrix.m23) >> 12;
        tmpMatrix[7] = -(matrix.m01 * matrix.m03 + matrix.m11 * matrix.m13 + matrix.m21 * matrix.m23) >> 12;
        tmpMatrix[11] = -(matrix.m02 * matrix.m03 + matrix.m12 * matrix.m13 + matrix.m22 * matrix.m23) >> 12;

        matrix.set(tmpMatrix);

        dirty = false;
    }

    public final void copyFrom(Transform other) {
        // Copies through the shared tmpMatrix scratch.
        other.matrix.get(tmpMatrix);
        matrix.set(tmpMatrix);
        dirty = false;
    }

    /**
     * Set lookAt matrix.
     */
    public final void lookAt(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int upX, int upY, int upZ) {
        upVector.set(upX, upY, upZ);
        // dirVector is eye minus center, so the negated copy stored in the third column points
        // from the eye toward the center.
        dirVector.set(-(centerX - eyeX), -(centerY - eyeY), -(centerZ - eyeZ));

        dirVector.normalize();
        upVector.normalize();

        Vector3.cross(dirVector, upVector, sideVector);
        sideVector.normalize();

        // upCorrected is derived from sideVector, so this step must follow the side computation.
        Vector3.cross(sideVector, dirVector, upCorrected);
        upCorrected.normalize();

        matrix.m00 = sideVector.getX();
        matrix.m10 = sideVector.getY();
        matrix.m20 = sideVector.getZ();

        matrix.m01 = upCorrected.getX();
        matrix.m11 = upCorrected.getY();
        matrix.m21 = upCorrected.getZ();

        matrix.m02 = -dirVector.getX();
        matrix.m12 = -dirVector.getY();
        matrix.m22 = -dirVector.getZ();

        // The eye position is stored unchanged as the translation column.
        matrix.m03 = eyeX;
        matrix.m13 = eyeY;
        matrix.m23 = eyeZ;

        dirty = false;
    }

    public final void multiply(Transform other) {
        matrix.mul(other.matrix);
        dirty = false;
    }

    /**
     * Indices 0 to 11 map row-major to m00, m01, m02, m03, m10 through m23. Any other index
     * changes nothing but still invalidates the cache.
     */
    private void setElement(int index, int value) {
        switch (index) {
            case 0:
                matrix.m00 = value;
                break;
            case 1:
                matrix.m01 = value;
                break;
            case 2:
                matrix.m02 = value;
                break;
            case 3:
                matrix.m03 = value;
                break;
            case 4:
                matrix.m10 = value;
                break;
            case 5:
                matrix.m11 = value;
                break;
            case 6:
                matrix.m12 = value;
                break;
            case 7:
                matrix.m13 = value;
                break;
            case 8:
                matrix.m20 = value;
                break;
            case 9:
                matrix.m21 = value;
                break;
            case 10:
                matrix.m22 = value;
                break;
            case 11:
                matrix.m23 = value;
                break;
        }
        dirty = false;
    }

    /**
     * The cache is refetched from matrix only after a change. toString's twelve calls therefore
     * cost a single get.
     */
    public final int getElement(int index) {
        if (!dirty) {
            matrix.get(cache);
            dirty = true;
        }
        return cache[index];
    }

    public final String toString() {
        return "" + getElement(0) + "\t" + getElement(1) + "\t" + getElement(2) + "\t" + getElement(3) + "\n" + getElement(4) + "\t" + getElement(5) + "\t" + getElement(6) + "\t" + getElement(7) + "\n" + getElement(8) + "\t" + getElement(9) + "\t" + getElement(10) + "\t" + getElement(11) + "\n";
    }
}
