/*
 * Clears the window image cache shared through CharacterSprite.
 */
package unnamed;

/**
 * 共用图片的缓存
 */
public final class ImageRegistry {

	public static void clear() {
		CharacterSprite.imageCache.clear();
	}
}
