/*
 * Wraps a MascotCapsule Vector3D so callers set and read components and normalize through unit();
 * cross computes the outer product of two wrappers into a third via one shared static scratch
 * vector.
 */
package game;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Vector3{
	private Vector3D vector = new Vector3D();
	
	public Vector3(){
	}
	
	public final void set(int x, int y, int z){
		this.vector.set(x, y, z);
	}
	
	public final int getX(){
		return this.vector.x;
	}
	
	public final int getY(){
		return this.vector.y;
	}
	
	public final int getZ(){
		return this.vector.z;
	}
	
	public final void normalize(){
		this.vector.unit();
	}
	
	public static Vector3D tmpResult;
	
	public static void cross(Vector3 firstVec, Vector3 secondVec, Vector3 out){
		tmpResult.set(Vector3D.outerProduct(firstVec.vector, secondVec.vector));
		out.set(tmpResult.x, tmpResult.y, tmpResult.z);
	}
	
	static{
		Vector3.tmpResult = new Vector3D();
	}
}
