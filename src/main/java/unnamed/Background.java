/*
 * Plays one MIDI resource as endlessly looping music: load reads the whole file into memory and
 * starts a player, and dispose stops and frees it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐: 循环播放 /sound/<name>.mid
 */
public final class Background {

	private String name;
	private byte[] data;
	private Player player;

	public Background(String name) {
		this.name = name;
	}

	public void load() {
		try {
			InputStream is = getClass().getResourceAsStream("/sound/" + name + ".mid");
			data = new byte[is.available()];
			new DataInputStream(is).readFully(data);
			is.close();
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			// A loop count of -1 makes the player repeat until it is stopped.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// 没有声音设备时游戏照常进行
			System.out.println("no sound: " + e);
		}
	}

	/** 释放读入的数据, 音乐继续播放 */
	public void release() {
		data = null;
	}

	/**
	 * Errors on stop or close are ignored, and player is cleared, so a second dispose does
	 * nothing.
	 */
	public void dispose() {
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Exception e) {
		}
		player = null;
	}
}
