import javax.microedition.lcdui.Graphics;

public final class GameObject
{

	public static GameObject sharedObject, hero, boss, targetObject, companion, altHero, trackedObject, linkedObject, attachedObject, cachedObject;
	public static int activeCount, tickCount;
	public static boolean allowLoop;
	public static short sinTable[];
	public int uid, layer, kind, flags, objectId, energy, mode, subMode, timer, posX, posY, velX, velY, actionId, queuedActionId, actionStep;
	public int vars[] = new int[24];
	public GameObject anchor;

	public GameObject(int kind, int variant, int x, int y, int params[]) { }
	public GameObject(int type, int x, int y, int n) { }
	public void place(int x, int y, boolean flip) { }
	public void think() { }
	public void update() { }
	public void draw(Graphics g) { }
	public void refreshScreenPos() { }
	public boolean matches(int what) { return false; }
	public int[] bounds() { return new int[4]; }
	public void damage(int amount, int type) { }
	public void onSignal(int value) { }
	public void setAnim(int anim) { }
	public boolean isActionComplete() { return true; }
	public void advanceAction() { }
	public int[] saveState() { return new int[1]; }
	public void restoreState(int state[]) { }
	public static void setSpawnLimit(int n) { }
	public static void resetAfterScript() { }
	public static int sin(int deg) { return 0; }
	public static int cos(int deg) { return 0; }
}
