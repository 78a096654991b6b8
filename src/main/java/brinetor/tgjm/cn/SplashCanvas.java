/*
 * Shows a full-screen logo that it reads from the resource /tgjm, then hands control to the game.
 * The constructor splits the resource into a URL and a logo image, passes each through Decoder,
 * and starts a thread. That thread displays the canvas, sleeps for time milliseconds, and then
 * calls AppHost.midlet.init and STARTAPP in that order. While activeurl is 1, any key press opens
 * the URL on its own thread.
 */
package brinetor.tgjm.cn;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {


    private Image logo;

    private String url = "http://www.splash-portal.example";

    private int color = 0;
  
    private int time = 3000;

    /**
     * Only the value 1 lets keyPressed open the URL.
     */
    private int activeurl = 1;

    /**
     * Used only as transform % tl, which is 6 % 3 = 0, so the logo is drawn with anchor 0, treated
     * as TOP|LEFT.
     */
    byte transform = 6;
    
    int screenWidth;
    int screenHeight;
    byte api;
    int tl = 3;
    int fillWidth;





    public SplashCanvas() {

        this.setFullScreenMode(true);


        byte[] allbyte = LoadResource("/tgjm");

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Divisor in paint: halves the spare space to centre the logo.
        api = 2;


        // resource layout: URL length byte, encoded URL, encoded logo image
        int len = allbyte[0];
        int patchw = screenWidth;
        int offset = 1;
        fillWidth = patchw;
        // len is a signed byte, so the URL is at most 127 bytes; with len 20 the URL is bytes
        // 1..20 and the logo starts at byte 21.
        byte[] urlbyte = copyRange(allbyte, offset, len + offset);
        url = new String(this.decode(urlbyte));
        System.out.println(url);
        byte[] logobyte = copyRange(allbyte, offset + len, allbyte.length);
        logobyte = this.decode(logobyte);
        logo = Image.createImage(logobyte, 0, logobyte.length);
        System.gc();
        System.out.println(patchw);


        new Thread(this).start();

    }

 
    /**
     * Copies [begin, end) into a new array; if end runs past the source, the caught exception
     * returns the array with its tail still zero.
     */
    private byte[] copyRange(byte[] sourceBytes, int begin, int end) {
        byte[] data = new byte[end - begin];
        try {
            int j = 0;
            for (int i = begin; i < end; i++) {
                data[j] = sourceBytes[i];
                j++;
            }
            return data;
        } catch (Exception e) {
            return data;
        }
    }





    
    /**
     * Sizes the buffer from available() and reads it in chunks of at most 10 KB; for 25,000 bytes
     * that is 10240, 10240, then 4520. Returns null when the resource is absent or reading fails.
     */
    public static byte[] LoadResource(String fileName) {
        byte[] msg = null;
        try {
            InputStream is = "AAA".getClass().getResourceAsStream(fileName);
            if (is != null) {
                int len = is.available();
                msg = new byte[len];
                int pos = 0;
                int max_read = 10 * 1024;
                while (pos < len) {
                    pos += is.read(msg, pos, pos + max_read < len ? max_read : len - pos);
                }
                is.close();
            } else {
                msg = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            msg = null;
        }
        return msg;
    }


    private void openurl(String url) {
        try {
            boolean b = AppHost.midlet.platformRequest(url);
            System.out.println(b);
        } catch (Exception e) {
        }
    }


    private byte[] decode(byte[] object) {
        return Decoder.decode(new String(object));
    }


    /**
     * With api 2 the second fill covers the top-left quarter in the same colour; any drawing
     * exception ends the MIDlet.
     */
    protected void paint(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, fillWidth, this.getHeight());
        try {
            g.fillRect(0, 0, this.getWidth() / api, this.getHeight() / api);
        } catch (Exception e) {
            AppHost.midlet.notifyDestroyed();
        }
        try {
            g.drawImage(logo, (screenWidth - logo.getWidth()) / api, (screenHeight - logo.getHeight()) / api, transform % tl);
        } catch (Exception e) {
            AppHost.midlet.notifyDestroyed();
        }
    }


    protected void keyPressed(int keyCode) {

        if (activeurl == 1) {

            // The URL request runs on a new thread so the key-event thread does not wait on it.
            new Thread(new Runnable() {
                public void run() {
                   openurl(url);
                }
            }).start();
        }
    }



    public void run() {

        AppHost.display.setCurrent(SplashCanvas.this);
    try {
        Thread.sleep(time);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    AppHost.midlet.init();
    AppHost.midlet.STARTAPP();
    }
}
