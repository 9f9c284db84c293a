import javax.microedition.lcdui.Graphics;

/**
 * What AdSplashScreen draws through: text in the game's font and the yes/no prompt over its menu.
 */
public final class AdOverlay {

    public static AdOverlay overlay = new AdOverlay();
    public static Graphics graphics;
    /**
     * The question, YES and NO from the game's text tables; GameCanvas hands them over, as its
     * getString is private.
     */
    public static String[] texts;
    public int state;

    /**
     * AdSplashScreen passes only anchor 1, centred at the top, which the font takes as
     * HCENTER | TOP.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        GameCanvas.fontSprite.highlight = 0;
        GameCanvas.fontSprite.drawString(g, text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * AdSplashScreen stays when yesSelected and leaves otherwise, so the question asks whether to
     * keep browsing.
     */
    public static void drawOverlay(Graphics g, boolean yesSelected) {
        int x = AdSplashScreen.screenWidth >> 1;
        int y = (AdSplashScreen.screenHeight >> 1) - 30;
        g.setColor(0);
        g.fillRect(x - 60, y - 5, 120, 64);
        g.setColor(0xffffff);
        g.drawRect(x - 60, y - 5, 119, 63);
        // The chosen answer sits on a red bar and takes the font's highlighted palette.
        g.setColor(0xff0000);
        g.fillRect(x - 40, y + (yesSelected ? 19 : 38), 80, 18);
        overlay.drawText(g, texts[0], x, y, 1);
        for (int i = 1; i < 3; i++) {
            GameCanvas.fontSprite.highlight = (i == 1) == yesSelected ? 1 : 0;
            GameCanvas.fontSprite.drawString(g, texts[i], x, y + i * 19 + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
