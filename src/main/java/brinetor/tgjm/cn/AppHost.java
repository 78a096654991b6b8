/*
 * Starts the game. On resume startApp re-shows the existing canvas; otherwise it hands off to
 * SplashCanvas when /tgjm loads, or calls init and STARTAPP itself. init builds the shared
 * GameState objects, and STARTAPP shows the canvas, enters state 0 and starts the frame loop on
 * its own thread.
 */
package brinetor.tgjm.cn;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharacterSprite;
import unnamed.EventRunner;
import unnamed.MainCanvas;
import unnamed.GameScreens;
import unnamed.GameState;
import unnamed.GameUtil;

/**
 * The MIDlet. With the distributor's /tgjm resource the splash runs first and calls init and
 * STARTAPP after 3 s; without it startApp calls them itself.
 */
public class AppHost extends MIDlet {

    public static AppHost midlet;
    public static Display display;

    public AppHost() {
        midlet = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // A non-null canvas means init already ran, so a resume only shows it again and starts no
        // second loop thread.
        if (GameState.canvas != null) {
            display.setCurrent(GameState.canvas);
        } else if (SplashCanvas.LoadResource("/tgjm") != null) {
            new SplashCanvas();
        } else {
            init();
            STARTAPP();
        }
    }

    public void init() {
        GameState.canvas = new MainCanvas();
        GameState.menuScreen = new GameScreens();
        GameState.eventRunner = new EventRunner();
        GameState.waveImage = GameUtil.loadImage("/ui/wave");
        GameState.background = new CharacterSprite((byte) 7);
    }

    public void STARTAPP() {
        display.setCurrent(GameState.canvas);
        // setState(0) calls menuScreen.initSplash, so init must have run before this.
        GameState.setState(0);
        new Thread(new GameState()).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // State 9 is the exit condition of the GameState.run loop.
        GameState.currentState = 9;
    }
}
