import javax.microedition.lcdui.Graphics;

public final class AdOverlay {

    public static AdOverlay overlay = new AdOverlay();
    public static Graphics graphics;
    public int state;

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
    }

    public static void drawOverlay(Graphics g, boolean yesSelected) {
    }
}
