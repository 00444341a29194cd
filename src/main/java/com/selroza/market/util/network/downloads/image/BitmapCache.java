/*
 * Caches decoded bitmaps in memory under caller-chosen keys, evicting the least recently used
 * entries once their total byte size passes a limit set from the screen size.
 */
package com.selroza.market.util.network.downloads.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.selroza.market.util.android.NormalUtil;

import java.util.Set;

public class BitmapCache<Key> {

private LruCache<Key, Bitmap> mBitmapCache;
	
	/** 缓存上限为屏幕像素数的两倍字节 */
	public BitmapCache(Context context) {
		int screenwidth = NormalUtil.getScreenWidth(context);
		int screenheight = NormalUtil.getScreenHeight(context);
		// The limit is in bytes, two per screen pixel: a 720×1280 screen gives 720 × 1280 × 2 =
		// 1,843,200 bytes.
		int maxMemory = screenwidth * screenheight * 2;
		this.mBitmapCache = new LruCache<Key,Bitmap>(maxMemory) {
			@Override
			protected int sizeOf(Key key, Bitmap value) {
				// Size is counted in bytes so it matches the byte limit above: a 100×100 ARGB_8888
				// bitmap has 400 row bytes, giving 40,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	public Bitmap getValue(Key key) {
		return mBitmapCache.get(key);
	}
	
	public void put(Key key, Bitmap value) {
		mBitmapCache.put(key, value);
	}
	
	public Bitmap remove(Key key) {
		return mBitmapCache.remove(key);
	}
	
	public boolean containKey(Key key) {
		// Checks a copy of the map, so asking about a key does not mark it as recently used the
		// way getValue does.
		return mBitmapCache.snapshot().containsKey(key);
	}
	
	/** 将缓存清空的方法 */
	public void clear() {
		mBitmapCache.evictAll();
	}
	
	/** 将Key的set取出来 */
	public Set<Key> keySet() {
		return mBitmapCache.snapshot().keySet();
	}
    
}
