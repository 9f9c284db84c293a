/*
 * Shows a carousel of downloadable-game splash screens followed by one branding screen, in two
 * phases driven by repeated loadStep calls. While loading, each call draws a progress bar and
 * loads one asset. Once loading is done, each call draws one menu frame and acts on the action
 * code passed with it: moving between screens, opening a yes/no prompt, launching a URL through
 * platformRequest, or leaving the ads. Static fields hold the screen size, blink timer, record
 * store name and status, and new-badge image, which the static helpers configure and
 * drawBlinkImage read and write without an instance. A configure call made before construction
 * decides the record store name, because the constructor only fills it when it is still null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instances keep their state across frames. The caller must pass the same object to loadStep on
 * every frame until it returns true.
 */
public final class AdSplashScreen {

    /**
     * Set by configure and static, so they apply to every instance. SIDEBAR is checked on each
     * menu frame to decide whether drawSideButtons runs.
     */
    public static boolean SIDEBAR = false;
    /**
     * Read only by openDownloadUrl, after platformRequest, to pause or destroy the MIDlet.
     */
    public static boolean NOTIFYPAUSED = false;
    public static boolean DESTROY = false;
    /**
     * The constructor sets these for screen widths 128, 176 and 240. On any other width they stay
     * 0, and every sprite rectangle keeps its initial value.
     */
    public int defaultCharWidth = 0;  //-- General measures shared by all sizes
    public int lineHeight = 0;
    public int textBaseline = 0;
    public int[] charWidths;                                       //-- used for text wrapping and full text centered draw
    public int iconY;                                              //-- downloader sprite
    public int imageY;                                             //-- splash image
    /**
     * Source rectangles inside spriteSheet, passed to drawRegion. They are chosen by screen width
     * in the constructor and are used only after spriteSheet is loaded at load step 1.
     */
    public int iconSrcX = 0, iconSrcY = 0, iconSrcWidth = 1, iconSrcHeight = 1;                                    //-- main icon sprite
    public int prevButtonSrcX = 0, prevButtonSrcY = 0, prevButtonWidth = 0, prevButtonHeight = 0;                  //-- prev arrow button
    public int nextButtonSrcX = 0, nextButtonSrcY = 0, nextButtonWidth = 0, nextButtonHeight = 0;                  //-- next arrow button
    public int prevPressedSrcX = 0, prevPressedSrcY = 0, prevPressedWidth = 0, prevPressedHeight = 0;               //-- prev arrow button pressed
    public int nextPressedSrcX = 0, nextPressedSrcY = 0, nextPressedWidth = 0, nextPressedHeight = 0;               //-- next arrow button pressed
    public int toggleOffSrcX = 0, toggleOffSrcY = 0, toggleOffWidth = 0, toggleOffHeight = 0;                      //-- side button, prompt closed
    public int toggleOnSrcX = 0, toggleOnSrcY = 0, toggleOnWidth = 0, toggleOnHeight = 0;                          //-- side button, prompt open
    public int soundIconSrcX = 0, soundIconSrcY = 0, soundIconWidth = 0, soundIconHeight = 0;                      //-- second side button, prompt open
    /**
     * popupHeight sizes the two-line game prompt box and popupLineHeight the one-line operator
     * box. The two widths are recomputed from the measured prompt text on each frame where the box
     * is shown.
     */
    public int popupLineWidth = 0, popupHeight = 0;
    public int popupWidth = 0, popupLineHeight = 0;
    /**
     * urls and gameNames hold gameCount + 1 entries, and the last entry belongs to the operator
     * screen. promptTexts[0] is the game prompt and promptTexts[1] the operator prompt.
     */
    public String[] urls;
    public String[] gameNames;
    public String[] promptTexts;

    /**
     * Replaced on every loadStep call. loadAssets and drawMenuFrame draw through it, so it is
     * valid only during that call.
     */
    public Graphics currentGraphics;
    public static String recordStoreName = null;
    public static int recordStatus = -1;                           //-- Record store status: -1 not inited, 0 found, 1 new

    public Image spriteSheet = null;                            //-- icon sprites
    public Image[] splashImages;                           //-- highlighted screenshot for every game
    public static Image newBadge = null;                            //-- new icon

    /**
     * While false, loadStep loads assets. While true, it draws menu frames. Leaving the ads sets
     * it back to false so the next loadStep starts loading again.
     */
    public boolean loadDone;
    public boolean promptOpen;
    /**
     * Which prompt choice is highlighted. It starts true and returns to true whenever the prompt
     * closes or the ads are left.
     */
    public boolean yesSelected;
    public boolean prevPressed;
    public boolean nextPressed;
    public int currentLoadStep;
    /**
     * Holds the action code passed to the current loadStep call, read by drawMenuFrame's switch.
     * Codes 1 to 7 have handlers, and any other code does nothing.
     */
    public int pendingAction;
    public int gameCount = 0;
    public int currentIndex = 0;               //-- 0 to gameCount-1 = games, gameCount = operator branding screen
    /**
     * The blink timer and phase are static because the static drawBlinkImage toggles them too.
     * Whichever of the two runs first after 500 ms flips the phase.
     */
    public static long lastBlinkTime;
    public static boolean blinkOn = false;
    public static long blinkInterval = 500;
    /**
     * Drives the arrows' inward slide. Each tick of more than 50 ms moves scrollOffset by 1. From
     * 0 it climbs to 5 over five ticks. The sixth tick turns direction and, in that same tick,
     * drops it to 4. It then falls to 0, and one idle tick turns direction back up.
     */
    public long lastScrollTime;
    public int scrollStep = 0;
    public int scrollSteps = 5;
    public long scrollInterval = 50;
    public int scrollOffset = 0;
    public int scrollDirection = 1;
    /**
     * Counts frames drawn with a pressed arrow sprite, so the pressed look can be cleared after
     * five frames.
     */
    public int animFrames = 0;
    public boolean showAds = true;
    public GloftKIKO midlet;
    public AdOverlay adHost;

    //-- Screen size
    public static int screenWidth;
    /**
     * Static so that drawGradient and the other static helpers can use it. Each constructor call
     * overwrites both values.
     */
    public static int screenHeight;

    /**
     * Builds the ad splash screen and precomputes per-screen-size resource
     * geometry. Returns immediately; assets load step by step when loadStep() is called.
     */
    public AdSplashScreen(int screenW, int screenH, GloftKIKO midlet, AdOverlay adHost, int gameCount, boolean showAds, String recordStoreSuffix, String[] urlsIndexNames, String[] gameNames, String gamePrompt, String operatorPrompt) {

        // The screen size and sprite layout come only from this constructor. Drawing on a screen
        // of another size needs a new instance.
        screenWidth = screenW;
        screenHeight = screenH;
        this.showAds = showAds;
        this.midlet = midlet;
        this.adHost = adHost;
        this.gameCount = gameCount;
        // Kept when already set, so a name from an earlier configure call or an earlier instance
        // wins over recordStoreSuffix.
        if (recordStoreName == null) {
            recordStoreName = "ig_ads" + recordStoreSuffix;
        }

        //-- 176 and 240 wide screens share the same sprite layout
        if (screenWidth == 176 || screenWidth == 240) {
            // The 176 and 240 layouts read the top rows of the same sprite sheet.
            iconSrcX = 0;
            iconSrcY = 0;
            iconSrcWidth = 130;
            iconSrcHeight = 33;

            prevButtonSrcX = 131;
            prevButtonSrcY = 0;
            prevButtonWidth = 16;
            prevButtonHeight = 27;

            nextButtonSrcX = 148;
            nextButtonSrcY = 0;
            nextButtonWidth = 16;
            nextButtonHeight = 27;

            prevPressedSrcX = 188;
            prevPressedSrcY = 0;
            prevPressedWidth = 16;
            prevPressedHeight = 27;

            nextPressedSrcX = 205;
            nextPressedSrcY = 0;
            nextPressedWidth = 16;
            nextPressedHeight = 27;

            toggleOffSrcX = 165;
            toggleOffSrcY = 0;
            toggleOffWidth = 11;
            toggleOffHeight = 7;

            toggleOnSrcX = 176;
            toggleOnSrcY = 0;
            toggleOnWidth = 10;
            toggleOnHeight = 10;

            soundIconSrcX = 165;
            soundIconSrcY = 12;
            soundIconWidth = 12;
            soundIconHeight = 10;
        }

        if (screenW == 176) {
            defaultCharWidth = 7;
            lineHeight = 12;

            iconY = 16;
            imageY = 26;

            // For 176 wide, popupHeight = 5 + 12 * 2 = 29 and popupLineHeight = 5 + 12 = 17.
            popupHeight = 5 + (lineHeight * 2);
            popupLineHeight = 5 + lineHeight;
            textBaseline = 3;
        }

        if (screenW == 240) {
            defaultCharWidth = 8;
            lineHeight = 16;

            // For a 320-high screen, imageY below is ((320 - 161) >> 1) - 8 = 71.
            iconY = 30;
            //-- vertically centred splash, shifted up by 8
            imageY = ((screenHeight - 161) >> 1) - 8;

            popupHeight = 5 + (lineHeight * 2);
            popupLineHeight = 5 + lineHeight;
            textBaseline = 1;
        }

        //-- 128 wide screens use the lower part of the sprite sheet
        if (screenW == 128) {

            iconSrcX = 0;
            iconSrcY = 97;
            iconSrcWidth = 94;
            iconSrcHeight = 24;

            prevButtonSrcX = 95;
            prevButtonSrcY = 97;
            prevButtonWidth = 15;
            prevButtonHeight = 24;

            nextButtonSrcX = 110;
            nextButtonSrcY = 97;
            nextButtonWidth = 15;
            nextButtonHeight = 24;

            prevPressedSrcX = 151;
            prevPressedSrcY = 97;
            prevPressedWidth = 15;
            prevPressedHeight = 24;

            nextPressedSrcX = 168;
            nextPressedSrcY = 97;
            nextPressedWidth = 15;
            nextPressedHeight = 24;

            toggleOffSrcX = 128;
            toggleOffSrcY = 97;
            toggleOffWidth = 10;
            toggleOffHeight = 7;

            toggleOnSrcX = 140;
            toggleOnSrcY = 98;
            toggleOnWidth = 10;
            toggleOnHeight = 9;

            soundIconSrcX = 130;
            soundIconSrcY = 109;
            soundIconWidth = 10;
            soundIconHeight = 9;

            defaultCharWidth = 5;
            lineHeight = 9;

            iconY = 8;
            imageY = 22;

            // For 128 wide, popupHeight = 6 + 9 * 2 = 24 and popupLineHeight = 6 + 9 = 15.
            popupHeight = 6 + (lineHeight * 2);
            popupLineHeight = 6 + lineHeight;
            textBaseline = 2;
        }

        //-- Load URLs
        urls = new String[gameCount + 1];
        // urlsIndexNames needs at least gameCount entries. MIDlet.getAppProperty returns null when
        // a key is absent. A null URL, or one of six characters or fewer, hides that screen's
        // prompt box and makes action 7 do nothing.
        for (int i = 0; i < gameCount; i++) {
            urls[i] = this.midlet.getAppProperty("URL-" + urlsIndexNames[i]);
        }

        //-- Last one is operator
        urls[gameCount] = this.midlet.getAppProperty("URL-OPERATOR");

        //-- Load labels for icons
        this.gameNames = new String[gameCount + 1];
        // The gameNames parameter needs gameCount + 1 entries, the last one being the operator
        // label. Upper-casing keeps ASCII letters in width slots 33 to 58, which the per-size
        // tables cover.
        for (int i = 0; i < (gameCount + 1); i++) {
            this.gameNames[i] = gameNames[i].toUpperCase();
        }

        //-- Popup strings
        promptTexts = new String[2];
        // The game prompt may contain '^' breaks, because it is measured with measureMaxLine and
        // drawn wrapped. The operator prompt is measured and drawn as a single line.
        promptTexts[0] = gamePrompt.toUpperCase();
        promptTexts[1] = operatorPrompt.toUpperCase();
        // Only games get a splash image. The operator screen draws the icon region of spriteSheet
        // instead.
        splashImages = new Image[gameCount];
        loadDone = false;
        promptOpen = false;
        yesSelected = true;
        currentLoadStep = 0;

        // Both timers start now, so the first blink and the first scroll tick come one interval
        // after construction.
        lastBlinkTime = System.currentTimeMillis();
        lastScrollTime = System.currentTimeMillis();

        System.gc();
    }


    /**
     * Loads a single asset portion per tick, then renders a menu frame.
     * Returns TRUE once ads are dismissed by the player.
     */
    public final boolean loadStep(Graphics graphics, int action) {
        // Stored so that loadAssets, drawMenuFrame and their helpers draw on this frame's
        // Graphics.
        currentGraphics = graphics;

        if (!loadDone) {
            System.out.println("loadStep: " + currentLoadStep);
            // The post-increment passes the current step and then advances the counter. For
            // example, with gameCount 3, calls pass steps 0 to 5, and the sixth call sets
            // loadDone.
            loadDone = loadAssets(currentLoadStep++);
        } else {
            // The action is only recorded once loading is finished. Actions passed during loading
            // are dropped.
            pendingAction = action;
            // A true result means the player left the ads. drawMenuFrame has already reset
            // loadDone and currentLoadStep, so after the images are released, the next call starts
            // loading from step 0.
            if (drawMenuFrame()) {
                releaseImages();
                return true;
            }
        }
        return false;
    }

    /**
     * Step 0 opens the record store and fills the width table, step 1 loads the sprite sheet, and
     * steps 2..gameCount+1 load one splash each. Step gameCount+2 reports completion. A record
     * store exception loses only the first-run mark.
     */
    private boolean loadAssets(int step) {
        // The bar fills step / (gameCount + 2) of half the screen width. For example, 176 wide
        // with gameCount 3 at step 2 gives 88 * 2 / 5 = 35 pixels, and the last step fills it.
        drawProgressBar(currentGraphics, step, gameCount + 2);

        //-- Free previous assets
        System.gc();


        if (step == 0) {
            //-- Check recordstore
            try {
                // Opened with create set to true. A one-byte record is added only when the store
                // is empty, so on later runs the store already holds a record.
                RecordStore recordstore = RecordStore.openRecordStore(recordStoreName, true);
                try {
                    if (recordstore.getNumRecords() == 0) {
                        byte[] recordData = new byte[1];    //-- First time
                        recordData[0] = 0;
                        recordstore.addRecord(recordData, 0, 1);
                    }
                } finally {
                    // A failed write, such as on a full device, must not leave the store open.
                    recordstore.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Exception in recordstore: " + e);
                // Only the first-run mark is lost: loading goes on, as a menu without its sprite
                // sheet, splashes or width table fails on every frame and cannot be left.
            }
            // Set to 0 whatever happened above. After step 0, isFirstRun reports false for the
            // rest of the session, so the new badge stops blinking.
            recordStatus = 0;

            // Each load starts on the first game screen with the prompt closed.
            promptOpen = false;
            currentIndex = 0;

            // There are 100 slots, while mapCharIndex returns at most 84 for the codes it maps. A
            // code of 91 or more that it does not map comes back unchanged. For example, 97 reads
            // slot 97, which keeps the default width.
            charWidths = new int[100];
            for (int i = 0; i < charWidths.length; i++) {   //-- Default
                charWidths[i] = defaultCharWidth;
            }

            //-- Widths indexed by mapCharIndex, per screen size
            if (screenWidth == 176) {
                charWidths[0] = 3;   //-- space
                charWidths[1] = 3;   //-- !
                charWidths[2] = 7;   //-- "
                charWidths[7] = 3;   //-- '
                charWidths[12] = 4;  //-- ,
                charWidths[14] = 3;  //-- .
                charWidths[26] = 3;  //-- :
                charWidths[41] = 3;  //-- I
                charWidths[61] = 4;  //-- Í
                charWidths[69] = 4;  //-- Ì
                charWidths[72] = 3;  //-- ¡
                charWidths[79] = 5;  //-- Î
                charWidths[83] = 5;  //-- Ï
            }
            if (screenWidth == 240) {
                charWidths[0] = 4;   //-- space
                charWidths[1] = 3;   //-- !
                charWidths[2] = 5;   //-- "
                charWidths[3] = 10;  //-- #
                charWidths[4] = 7;   //-- $
                charWidths[6] = 10;  //-- &
                charWidths[7] = 3;   //-- '
                charWidths[8] = 5;   //-- (
                charWidths[9] = 5;   //-- )
                charWidths[10] = 7;  //-- *
                charWidths[11] = 9;  //-- +
                charWidths[12] = 3;  //-- ,
                charWidths[13] = 5;  //-- -
                charWidths[14] = 3;  //-- .
                charWidths[15] = 6;  //-- /
                charWidths[17] = 5;  //-- 1
                charWidths[26] = 3;  //-- :
                charWidths[27] = 3;  //-- ;
                charWidths[31] = 7;  //-- ?
                charWidths[32] = 13;  //-- @
                charWidths[33] = 11;  //-- A
                charWidths[35] = 9;  //-- C
                charWidths[36] = 9;  //-- D
                charWidths[39] = 10;  //-- G
                charWidths[41] = 3;  //-- I
                charWidths[42] = 7;  //-- J
                charWidths[43] = 10;  //-- K
                charWidths[45] = 11;  //-- M
                charWidths[46] = 9;  //-- N
                charWidths[47] = 10;  //-- O
                charWidths[48] = 9;  //-- P
                charWidths[49] = 10;  //-- Q
                charWidths[50] = 9;  //-- R
                charWidths[51] = 9;  //-- S
                charWidths[52] = 9;  //-- T
                charWidths[53] = 9;  //-- U
                charWidths[54] = 11;  //-- V
                charWidths[55] = 15;  //-- W
                charWidths[56] = 9;  //-- X
                charWidths[57] = 9;  //-- Y
                charWidths[58] = 9;  //-- Z
                charWidths[59] = 11;  //-- Á
                charWidths[60] = 11;  //-- Ó
                charWidths[61] = 4;  //-- Í
                charWidths[62] = 9;  //-- É
                charWidths[63] = 9;  //-- Ú
                charWidths[64] = 11;  //-- Ä
                charWidths[65] = 10;  //-- Ö
                charWidths[66] = 9;  //-- Ü
                charWidths[67] = 11;  //-- À
                charWidths[68] = 10;  //-- Ò
                charWidths[69] = 4;  //-- Ì
                charWidths[70] = 9;  //-- È
                charWidths[71] = 9;  //-- Ù
                charWidths[72] = 3;  //-- ¡
                charWidths[73] = 8;  //-- ¿
                charWidths[74] = 9;  //-- ß
                charWidths[75] = 9;  //-- Ç
                charWidths[76] = 9;  //-- Ñ
                charWidths[77] = 11;  //-- Â
                charWidths[78] = 9;  //-- Ê
                charWidths[79] = 4;  //-- Î
                charWidths[80] = 10;  //-- Ô
                charWidths[81] = 9;  //-- Û
                charWidths[82] = 9;  //-- Ë
                charWidths[83] = 5;  //-- Ï
                charWidths[84] = 11;  //-- Ã
            }

            if (screenWidth == 128) {
                charWidths[0] = 3;   //-- space
                charWidths[1] = 3;   //-- !
                charWidths[3] = 7;   //-- #
                charWidths[6] = 7;   //-- &
                charWidths[7] = 3;   //-- '
                charWidths[8] = 4;   //-- (
                charWidths[9] = 4;   //-- )
                charWidths[10] = 7;  //-- *
                charWidths[12] = 3;  //-- ,
                charWidths[14] = 3;  //-- .
                charWidths[32] = 9;  //-- @
                charWidths[41] = 3;  //-- I
                charWidths[45] = 7;  //-- M
                charWidths[49] = 6;  //-- Q
                charWidths[55] = 7;  //-- W
                charWidths[61] = 4;  //-- Í
                charWidths[69] = 4;  //-- Ì
                charWidths[72] = 3;  //-- ¡
                charWidths[74] = 6;  //-- ß
                charWidths[79] = 3;  //-- Î
            }
        }

        if (step == 1) {
            //-- Shared sprites
            try {
                // If this fails, spriteSheet stays null, and every menu frame throws at its first
                // drawRegion. drawMenuFrame catches the exception and reports that nothing was
                // chosen.
                spriteSheet = Image.createImage("/ig_spr2");
            } catch (Exception e) {
                System.out.println("Exception loading sprites: " + e);
            }

        }

        // Step k loads resource "/ig_" + (k - 2), so step 2 loads "/ig_0" into splashImages[0]. A
        // failed load leaves that slot null and moves on to the next step.
        if (step > 1 && step < (2 + gameCount)) {
            //-- Fullscreen splash screenshots one after the other
            try {
                splashImages[step - 2] = Image.createImage("/ig_" + Integer.toString(step - 2));
            } catch (Exception e) {
                System.out.println("Exception loading games splash: /ig_" + Integer.toString(step - 2) + " Exception: " + e);
            }
        }

        // This step loads nothing. Its only job is to draw a full progress bar and report
        // completion.
        if (step == (2 + gameCount)) {
            return true;
        }

        return false;
    }


    /**
     * Draws one menu frame and then handles pendingAction. It returns true only when a prompt
     * confirmation chooses to leave. Any exception, such as a missing image, skips the rest of the
     * frame and returns false.
     */
    private boolean drawMenuFrame() {
        try {
            AdOverlay.overlay.state = 1;
            currentGraphics.setColor(0xff000000);
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // Covers the whole screen with a black-to-blue-to-black gradient, drawn in 5-pixel
            // bands.
            drawGradient(currentGraphics, 0, 0x0000ff, 0, false, 0, screenHeight);

            // Uses the same static timer as drawBlinkImage, so the prompt box and the badge blink
            // in phase.
            if ((System.currentTimeMillis() - lastBlinkTime) > blinkInterval) {
                blinkOn = !blinkOn;
                lastBlinkTime = System.currentTimeMillis();
            }

            // At most one scroll tick runs per frame, however long the gap since the last one.
            if ((System.currentTimeMillis() - lastScrollTime) > scrollInterval) {
                if (scrollDirection == 1) {
                    if (scrollStep < scrollSteps) {
                        scrollStep++;
                        scrollOffset++;
                    } else {
                        scrollStep = 0;
                        scrollDirection = -1;
                    }
                }

                if (scrollDirection == -1) {
                    if (scrollStep < scrollSteps) {
                        scrollStep++;
                        scrollOffset--;
                    } else {
                        scrollStep = 0;
                        scrollDirection = 1;
                    }
                }
                lastScrollTime = System.currentTimeMillis();
            }

            // Runs after the timers, so the slide and blink keep advancing in the background.
            // While the prompt is open, though, each frame draws the arrows at the screen edge and
            // hides the blinking box.
            if (promptOpen) {
                scrollOffset = 0;
                blinkOn = false;
            }

            // Indexes 0 to gameCount - 1 show a game screenshot and its name. Index gameCount
            // shows the operator screen.
            if (currentIndex < gameCount) {
                //-- Game splash screens
                currentGraphics.drawImage(splashImages[currentIndex], screenWidth >> 1, imageY, Graphics.HCENTER | Graphics.TOP);
                // wrapText marks each line break with '^', so the number of lines is the number of
                // '^' characters plus one.
                String label = wrapText(gameNames[currentIndex], screenWidth - 25);
                int lines = 1;

                for (int i = 0; i < label.length(); i++) {
                    if (label.charAt(i) == '^') {
                        lines++;
                    }
                }

                // The name sits two line slots above the bottom. For example, a one-line name on a
                // 208-high screen with lineHeight 12 starts at 208 - 3 * 14 = 166.
                drawWrappedText(currentGraphics, label, screenWidth >> 1, (screenHeight - ((lines + 2) * (lineHeight + 2))), lineHeight + 2, 1);
            } else {
                //-- Last one is operator branding screen
                currentGraphics.drawRegion(spriteSheet, iconSrcX, iconSrcY, iconSrcWidth, iconSrcHeight, 0, screenWidth >> 1, iconY, Graphics.HCENTER | Graphics.TOP);
                // The operator label wraps 15 pixels narrower than game names and is centred
                // vertically rather than placed near the bottom.
                String label = wrapText(gameNames[currentIndex], screenWidth - 40);
                int lines = 1;

                for (int i = 0; i < label.length(); i++) {
                    if (label.charAt(i) == '^') {
                        lines++;
                    }
                }

                drawWrappedText(currentGraphics, label, screenWidth >> 1, ((screenHeight - (lines * (lineHeight + 2))) >> 1), lineHeight + 2, 1);
            }

            //-- Blinking download prompt box
            if (blinkOn) {
                currentGraphics.setColor(0xffff0000);
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);

                if (currentIndex < gameCount) {

                    // The box is shown only for a URL longer than six characters. That is the same
                    // condition action 7 checks before launching.
                    if (urls[currentIndex] != null && urls[currentIndex].length() > 6) {
                        // The box is 8 pixels wider than the widest '^' line of the prompt,
                        // centred on screen and popupHeight tall.
                        popupWidth = 8 + measureMaxLine(promptTexts[0]);
                        currentGraphics.fillRect(((screenWidth - popupWidth) >> 1), ((screenHeight - popupHeight) >> 1), popupWidth, popupHeight);
                        drawWrappedText(currentGraphics, promptTexts[0], screenWidth >> 1, ((screenHeight - popupHeight) >> 1) + textBaseline, lineHeight, 1);
                    }

                } else {
                    //-- Last one is operator
                    if (urls[currentIndex] != null && urls[currentIndex].length() > 6) {
                        // The operator prompt is measured as one line, because measureText skips
                        // '^'. Its box starts 40 pixels below the vertical centre and is one line
                        // tall.
                        popupLineWidth = 8 + measureText(promptTexts[1]);
                        currentGraphics.fillRect(((screenWidth - popupLineWidth) >> 1), ((screenHeight >> 1) + 40), popupLineWidth, popupLineHeight);
                        AdOverlay.overlay.drawText(currentGraphics, promptTexts[1], screenWidth >> 1, (((screenHeight >> 1) + 40) + textBaseline), 1);
                    }
                }
            }

            // The previous arrow is anchored by its left edge at x = scrollOffset. The next arrow
            // is anchored by its right edge at screenWidth - scrollOffset. Each is centred
            // vertically by its own height.
            if (!prevPressed) {
                // Both arrows slide inward by scrollOffset.
                currentGraphics.drawRegion(spriteSheet, prevButtonSrcX, prevButtonSrcY, prevButtonWidth, prevButtonHeight, 0, scrollOffset, ((screenHeight - prevButtonHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            } else {
                currentGraphics.drawRegion(spriteSheet, prevPressedSrcX, prevPressedSrcY, prevPressedWidth, prevPressedHeight, 0, scrollOffset, ((screenHeight - prevPressedHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                // Counts each frame drawn with a pressed sprite. If both arrows are pressed, the
                // count rises by two per frame.
                animFrames++;
            }

            if (!nextPressed) {
                currentGraphics.drawRegion(spriteSheet, nextButtonSrcX, nextButtonSrcY, nextButtonWidth, nextButtonHeight, 0, screenWidth - scrollOffset, ((screenHeight - nextButtonHeight) >> 1), Graphics.TOP | Graphics.RIGHT);
            } else {
                currentGraphics.drawRegion(spriteSheet, nextPressedSrcX, nextPressedSrcY, nextPressedWidth, nextPressedHeight, 0, screenWidth - scrollOffset, ((screenHeight - nextPressedHeight) >> 1), Graphics.TOP | Graphics.RIGHT);
                animFrames++;
            }

            // A single press is set while handling an action at the end of a frame. The pressed
            // sprite is then drawn on the next five frames and cleared on the fifth, when the
            // count reaches 5.
            if (animFrames > 4) {
                prevPressed = false;
                nextPressed = false;
                animFrames = 0;
            }

            //-- Side buttons (if needed by the screen size)
            if (SIDEBAR) {
                // Drawn after the arrows and before the prompt overlay.
                drawSideButtons();
            }

            if (promptOpen) {
                // Drawn last so the prompt sits above everything else in the frame.
                AdOverlay.drawOverlay(currentGraphics, yesSelected);
            }


            //-- Action picked up from AdOverlay
            switch (pendingAction) {

                // Action 1 opens the prompt when it is closed. When it is open, "yes" closes it,
                // and "no" rearms loading and returns true to leave the ads.
                case 1:
                    if (promptOpen) {
                        if (yesSelected) {
                            resetPrompt();
                            break;
                        }
                        // Resetting the load state here means the next loadStep reloads every
                        // asset from step 0, after loadStep has released them.
                        loadDone = false;
                        currentLoadStep = 0;
                        yesSelected = true;
                        return true;
                    }
                    promptOpen = true;
                    break;

                // Action 2 always closes the prompt and resets the arrow slide.
                case 2:
                    resetPrompt();
                    break;

                // Action 3 flips the prompt choice when the prompt is open. Otherwise it moves
                // back one screen and wraps: with gameCount 3, index 0 goes to 3, the operator
                // screen.
                case 3:
                    if (promptOpen) {
                        yesSelected = !yesSelected;
                        break;
                    }

                    prevPressed = true;
                    if (currentIndex > 0) {
                        currentIndex--;
                    } else {
                        currentIndex = gameCount;
                    }
                    break;

                // Action 4 flips the prompt choice when the prompt is open. Otherwise it moves
                // forward one screen and wraps: with gameCount 3, index 3 goes to 0.
                case 4:
                    if (promptOpen) {
                        yesSelected = !yesSelected;
                        break;
                    }

                    nextPressed = true;
                    if (currentIndex < gameCount) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                    break;

                // Actions 5 and 6 only flip the prompt choice, and only while the prompt is open.
                case 5:
                    if (promptOpen) {
                        yesSelected = !yesSelected;
                    }
                    break;

                case 6:
                    if (promptOpen) {
                        yesSelected = !yesSelected;
                    }
                    break;

                // Action 7 confirms the prompt exactly as action 1 does. With the prompt closed,
                // it launches the current screen's URL instead of opening the prompt.
                case 7:
                    if (promptOpen) {
                        if (yesSelected) {
                            resetPrompt();
                            break;
                        }
                        loadDone = false;
                        currentLoadStep = 0;
                        yesSelected = true;
                        return true;
                    }
                    if (urls[currentIndex] != null && urls[currentIndex].length() > 6 && !promptOpen) {
                        // Launches the URL without returning true, so the menu keeps drawing on
                        // later frames unless the MIDlet pauses or is destroyed.
                        openDownloadUrl(currentIndex);
                    }
                    break;

                default:
                    break;
            }

            return false;

        } catch (Exception e) {
            // The frame is abandoned part-drawn, and no action is taken for it.
            System.out.println("FAILED paint: " + e.toString());
            return false;
        }
    }

    /**
     * Closes the prompt, selects "yes" again, and restarts the arrow slide from the screen edge
     * moving inward.
     */
    public final void resetPrompt() {
        promptOpen = false;
        yesSelected = true;
        scrollStep = 0;
        scrollDirection = 1;
        scrollOffset = 0;
    }

    /**
     * Shows one corner sprite with the prompt closed and two with it open. showAds chooses the
     * corners: true puts the toggle at the bottom left and the sound icon at the bottom right, and
     * false swaps them.
     */
    public final void drawSideButtons() {

        if (showAds) {
            if (promptOpen) {
                // showAds decides which bottom corner gets the toggle sprite.
                currentGraphics.drawRegion(spriteSheet, toggleOnSrcX, toggleOnSrcY, toggleOnWidth, toggleOnHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                currentGraphics.drawRegion(spriteSheet, soundIconSrcX, soundIconSrcY, soundIconWidth, soundIconHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                currentGraphics.drawRegion(spriteSheet, toggleOffSrcX, toggleOffSrcY, toggleOffWidth, toggleOffHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            if (promptOpen) {
                currentGraphics.drawRegion(spriteSheet, toggleOnSrcX, toggleOnSrcY, toggleOnWidth, toggleOnHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                currentGraphics.drawRegion(spriteSheet, soundIconSrcX, soundIconSrcY, soundIconWidth, soundIconHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                currentGraphics.drawRegion(spriteSheet, toggleOffSrcX, toggleOffSrcY, toggleOffWidth, toggleOffHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * The first call opens the record store and caches the answer in recordStatus: 1 for an empty
     * store, meaning a first run, and 0 for a store with records. Later calls read the cache. Load
     * step 0 forces the status to 0.
     */
    private static boolean isFirstRun() {
        //-- Check recordstore
        if (recordStatus == -1) {
            try {
                RecordStore recordstore = RecordStore.openRecordStore(recordStoreName, true);
                if (recordstore.getNumRecords() > 0) {
                    recordstore.closeRecordStore();
                    recordStatus = 0;
                    return false;
                } else {     //-- Empty store: first run
                    recordstore.closeRecordStore();
                    recordStatus = 1;
                    return true;
                }
            } catch (Exception e) {
                System.out.println("Exception in recordstore: " + e);
                // A store error reports a first run but caches nothing, so the next call opens the
                // store again.
                return true;
            }
        } else {
            if (recordStatus == 0) {
                return false;
            } else {
                if (recordStatus == 1) {
                    return true;
                }
            }
        }
        // Reached only for a cached status other than 0 or 1, which counts as not a first run.
        return false;
    }

    /**
     * Draws the blinking new badge through AdOverlay.graphics, only while isFirstRun reports a
     * first run. It needs no instance, and it toggles the same blink timer as the menu.
     */
    public static void drawBlinkImage(int x, int y, int anchor) {

        if (!isFirstRun()) {
            return;

        }

        if ((System.currentTimeMillis() - lastBlinkTime) > blinkInterval) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();

        }
        if (blinkOn) {

            // The badge is loaded lazily, and loaded again if releaseImages has cleared it.
            if (newBadge == null) {
                try {
                    newBadge = Image.createImage("/ig_new");

                } catch (Exception e) {

                    System.out.println("Exception loading sprites: " + e);
                }
            }

            try {
                // If the badge failed to load, drawImage throws on the null image. The exception
                // is caught and printed, and no badge is drawn.
                AdOverlay.graphics.drawImage(newBadge, x, y, anchor);

            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Unlike the constructor, always replaces the record store name. The flags it sets are read on
     * later menu frames and URL launches.
     */
    public static void configure(String newRecordStoreSuffix, boolean sideBar, boolean notifyOnPause, boolean destroyOnPause, boolean isOperator) {

        AdSplashScreen.recordStoreName = "ig_ads" + newRecordStoreSuffix;
        AdSplashScreen.SIDEBAR = sideBar;
        AdSplashScreen.NOTIFYPAUSED = notifyOnPause;
        AdSplashScreen.DESTROY = destroyOnPause;
        // An operator build loads the badge up front, so the first blink draw does not have to
        // load it.
        if (isOperator && newBadge == null) {
            try {
                newBadge = Image.createImage("/ig_new");
            } catch (Exception e) {
                System.out.println("Exception loading new: " + e);
            }
        }
    }

    /**
     * Turns a character code into a charWidths slot. Codes below 91 are shifted down by 32, so 'A'
     * (65) maps to slot 33. The listed Latin-1 codes map to slots 59 to 84, matching the per-size
     * tables.
     */
    private static int mapCharIndex(int chAsc) {
        if (chAsc < 91) //-- All ascii till big z
        {
            return chAsc - 32;
        } else //-- Accented and other Latin-1 characters
        {
            if (chAsc == 193) {
                return 59;
            }

            if (chAsc == 211) {
                return 60;
            }

            if (chAsc == 205) {
                return 61;
            }

            if (chAsc == 201) {
                return 62;
            }

            if (chAsc == 218) {
                return 63;
            }

            if (chAsc == 196) {
                return 64;
            }

            if (chAsc == 214) {
                return 65;
            }

            if (chAsc == 220) {
                return 66;
            }

            if (chAsc == 192) {
                return 67;
            }

            if (chAsc == 210) {
                return 68;
            }

            if (chAsc == 204) {
                return 69;
            }

            if (chAsc == 200) {
                return 70;
            }

            if (chAsc == 217) {
                return 71;
            }

            if (chAsc == 161) {
                return 72;
            }

            if (chAsc == 191) {
                return 73;
            }

            if (chAsc == 223) {
                return 74;
            }

            if (chAsc == 199) {
                return 75;
            }

            if (chAsc == 209) {
                return 76;
            }

            if (chAsc == 194) {
                return 77;
            }

            if (chAsc == 202) {
                return 78;
            }

            if (chAsc == 206) {
                return 79;
            }

            if (chAsc == 212) {
                return 80;
            }

            if (chAsc == 219) {
                return 81;
            }

            if (chAsc == 203) {
                return 82;
            }

            if (chAsc == 207) {
                return 83;
            }

            if (chAsc == 195) {
                return 84;
            }
            // Any other code of 91 or more is returned unchanged. measureText gives codes of 100
            // or more the default width.
            return chAsc;
        }
    }

    /**
     * Sums the widths of every character except '^', '\r' and '\n', so the result is the width of
     * the text with its breaks removed.
     */
    private int measureText(String text) {

        int strWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '^' && (text.charAt(i) != '\r') && (text.charAt(i) != '\n')) {
                int index = mapCharIndex(text.charAt(i));
                // A code with no slot, such as the registered sign, takes the default width.
                strWidth += index < charWidths.length ? charWidths[index] : defaultCharWidth;

            }

        }
        return strWidth;

    }

    /**
     * Replaces with '^' the space before each word that would push the line past maxWidth. For
     * example, on a 176 screen (letters 7, space 3), "AAA BBB CCC" at width 50: "AAA" is 21, "
     * BBB" brings the line to 45, " CCC" to 69, which is over 50, so the result is "AAA BBB^CCC".
     */
    private String wrapText(String text, int maxWidth) {
        int spacePos;                                                                   //-- position of next space
        int strIndex;                                                                   //-- active position in the string
        int strWidth = 0;                                                               //-- width of the current line
        int step = 1;                                                                   //-- if step is not positive, wrapping is done
        String cursor = "";                                                          //-- string which is being populated
        String word;                                                                    //-- buffer to get next word



        // The comparison is strict, so a text exactly maxWidth wide still goes through wrapping.
        if (measureText(text) < maxWidth) {                               //-- string is ok, return without wrapping
            return text;
        }

        // A text whose first space is at index 0, or which has no space at all, is returned
        // unchanged even when it is too wide.
        if ((spacePos = text.indexOf(' ')) > 0) {                             //-- found first space
            strIndex = spacePos;
            word = text.substring(0, strIndex);
            strWidth = measureText(word);

            while (step > 0) {

                cursor += word;

                word = text.substring(strIndex, text.length());
                // Finds the next space after the current one, taken relative to strIndex. After
                // the increment, step is the length of the next " word" chunk, or 0 when this is
                // the last word.
                step = word.substring(1, word.length()).indexOf(' ');
                if (++step > 0) {

                    word = text.substring(strIndex, strIndex + step);
                }

                // The overflowing chunk starts its own line: its leading space becomes '^', and
                // the line width restarts from the word alone.
                if (((strWidth += measureText(word))) > maxWidth) {
                    word = '^' + word.substring(1, word.length());
                    strWidth = measureText(word.substring(1, word.length()));
                }
                // A step of 0 ends the loop, so the last chunk is appended here rather than at the
                // top of the next pass.
                if (step <= 0) //-- Last word is appended here, as the loop ends
                {
                    cursor += word;
                }

                strIndex += step;
            }
        } else //-- No spaces on current line
        {
            cursor = text;
        }

        return (cursor);                                                             //-- return wrapped string
    }

    /**
     * Draws each '^'-separated line through the overlay's text drawer, moving yMargin down per
     * line. A '^' at index 0 does not count as a break, so the remaining text is drawn as one
     * line.
     */
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int yMargin, int anchor) {
        int wrapPos = 0;
        String subString = null;
        wrapPos = (text.indexOf('^'));

        //-- draw exploded string
        while (wrapPos > 0) {
            subString = text.substring(0, wrapPos);
            AdOverlay.overlay.drawText(graphics, subString, x, y, anchor);
            text = text.substring(wrapPos + 1, text.length());
            wrapPos = (text.indexOf('^'));
            y = y + yMargin;
        }

        //-- draw the last string
        AdOverlay.overlay.drawText(graphics, text, x, y, anchor);

    }

    /**
     * Returns the width of the widest '^'-separated line, using the same break rule as
     * drawWrappedText.
     */
    private int measureMaxLine(String text) {

        int wrapPos = 0;
        int maxWidth = 0;
        String subString = null;

        wrapPos = text.indexOf('^');

        while (wrapPos > 0) {
            subString = text.substring(0, wrapPos);
            //-- Measure the current line
            if (measureText(subString) > maxWidth) {
                maxWidth = measureText(subString);
            }
            text = text.substring(wrapPos + 1, text.length());
            wrapPos = (text.indexOf('^'));

        }

        //-- Last line
        if (measureText(text) > maxWidth) {
            maxWidth = measureText(text);
        }

        return maxWidth;
    }

    /** This assumes a box with coordinates 0,0 and width,height */
    public static void drawGradient(Graphics graphics, int topColor, int middleColor, int bottomColor, boolean reuse, int startY, int endY) {

        // Both limits round down to a multiple of 5. Every band from the lower limit to the upper
        // one inclusive is filled 5 pixels tall across the full screen width.
        int limitFrom = (startY / 5) * 5;
        int limitTo = (endY / 5) * 5;

        if (!reuse) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        for (int i = limitFrom; i <= limitTo; i += 5) {

            int colCurr = 0;
            int halfHeight = screenHeight >> 1;

            // The top half blends the top colour into the middle colour. For example, on a
            // 208-high screen, blending black into 0x0000ff, the band at i = 50 gets blue 255 * 50
            // / 104 = 122.
            if (i < halfHeight) {
                int red1 = (topColor >> 16) & 0xff;
                int red2 = (middleColor >> 16) & 0xff;
                int rCurr = (red1 * (halfHeight - i) / halfHeight) + (red2 * i / halfHeight);
                int green1 = (topColor >> 8) & 0xff;
                int green2 = (middleColor >> 8) & 0xff;
                int gCurr = (green1 * (halfHeight - i) / halfHeight) + (green2 * i / halfHeight);
                int blue1 = topColor & 0xff;
                int blue2 = middleColor & 0xff;
                int bCurr = (blue1 * (halfHeight - i) / halfHeight) + (blue2 * i / halfHeight);
                colCurr = 0xff000000 | (rCurr << 16) | (gCurr << 8 | bCurr);
            } else {
                // The bottom half blends the middle colour into the bottom colour. With middle
                // 0x0000ff, bottom black and height 208, the band at i = 150 gets blue 255 * 58 /
                // 104 = 142.
                int red1 = (middleColor >> 16) & 0xff;
                int red2 = (bottomColor >> 16) & 0xff;
                int r = (red1 * (screenHeight - i) / halfHeight) + (red2 * (i - halfHeight) / halfHeight);
                int green1 = (middleColor >> 8) & 0xff;
                int green2 = (bottomColor >> 8) & 0xff;
                int g = (green1 * (screenHeight - i) / halfHeight) + (green2 * (i - halfHeight) / halfHeight);
                int blue1 = middleColor & 0xff;
                int blue2 = bottomColor & 0xff;
                int b = (blue1 * (screenHeight - i) / halfHeight) + (blue2 * (i - halfHeight) / halfHeight);
                colCurr = 0xff000000 | (r << 16) | (g << 8 | b);
            }
            graphics.setColor(colCurr);

            graphics.fillRect(0, i, screenWidth, 5);
        }
    }

    /**
     * Hands the URL to the platform with MIDlet.platformRequest. Then, depending on the configure
     * flags, it pauses and/or destroys the MIDlet. A failure in any of these steps is printed and
     * leaves the menu running.
     */
    private void openDownloadUrl(int itemIndex) {

        try {
            midlet.platformRequest(urls[itemIndex]);

            if (NOTIFYPAUSED) {
                midlet.notifyPaused();
            }

            if (DESTROY) {
                midlet.destroyApp(true);
            }

        } catch (Exception e) {
            System.out.println("Cannot start download...");
            e.printStackTrace();
        }
    }

    /**
     * Redraws the full backdrop on each step, then draws a 10-pixel white outline at one quarter
     * of the width and two thirds of the height, filled in proportion to count / max.
     */
    private void drawProgressBar(Graphics graphics, int count, int max) {
        drawGradient(graphics, 0, 0x0000ff, 0, false, 0, screenHeight);

        graphics.setColor(0xffffff);

        graphics.drawRect(screenWidth >> 2, 2 * screenHeight / 3, screenWidth >> 1, 10);
        graphics.fillRect(screenWidth >> 2, 2 * screenHeight / 3, (screenWidth >> 1) * count / max, 10);

    }

    /**
     * Drops the references to the width table, the sprite sheet, every splash image and the static
     * badge. A later loadStep reloads all of them, and drawBlinkImage reloads the badge when it is
     * next needed.
     */
    public final void releaseImages() {

        // The texts, names and URLs stay: only the constructor sets them, and a later loadStep
        // reloads just the widths and images.
        //-- Widths
        charWidths = null;
        //-- Other images
        newBadge = null;

        spriteSheet = null;

        //-- Stored in an array
        for (int i = 0; i < this.gameCount; i++) {
            // Only the slots are cleared, so the array keeps its gameCount length for the next
            // load.
            this.splashImages[i] = null;

        }

        // Asks for a collection right away, so the freed images can be reclaimed before the caller
        // allocates its own.
        System.gc();
    }
}
