/*
 * Marks a built-in sticker; loadStickers uses this type to set the selected index.
 */
package com.zenvilin.android.sticker.model;

public class DefaultSticker extends StickerItem {
}
