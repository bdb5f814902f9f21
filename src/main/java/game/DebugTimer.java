/*
 * Keeps a static millisecond start time; logElapsed computes the time elapsed since start()
 * alongside a label.
 */
package game;

public final class DebugTimer{
	public static long startTime;
	public static void start(){
		startTime = System.currentTimeMillis();
	}
	
	public static void logElapsed(String label){
		new StringBuffer().append(System.currentTimeMillis() - startTime).append(" ").append(label).toString();
	}
}
