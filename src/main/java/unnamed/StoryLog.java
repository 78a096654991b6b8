/*
 * Saves and restores the current story note and the unlocked-map bytes as one record per slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 剧情记录: 当前的剧情提示(脚本的note命令设置)和已开启的地图
 */
public final class StoryLog {

	public static String message = "";

	public static String getMessage() {
		return message;
	}

	public static void save(int slot) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(message);
		// The bytes are written raw with no length.
		dos.write(GameState.unlocked);
		GameUtil.saveBytes(baos.toByteArray(), "story", slot);
	}

	public static void restore(int slot) throws Exception {
		byte[] data = GameUtil.loadBytes("story", slot);
		if (data == null)
			throw new Exception();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		message = dis.readUTF();
		// restore fills the existing array, so the restored record must hold at least
		// GameState.unlocked.length bytes after the note.
		dis.readFully(GameState.unlocked);
	}
}
