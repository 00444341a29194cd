/*
 * A keyed queue of file tasks that keeps a map for lookup by key and a list for order. offer
 * appends at the end and poll takes from the end, so the most recently offered task comes out
 * first. poll removes the map entry by the task's getTag(), so each key must equal its task's tag.
 */
package com.selroza.market.util.collection;

import com.selroza.market.util.network.downloads.FileTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载任务队列
 * 
 * @param <K>
 * @param <V>
 */
public class OrderSet<K, V extends FileTask> {
    private HashMap<K, V> mMap =new HashMap<K, V>();
    private ArrayList<V> mList = new ArrayList<V>();
    
    public boolean offer(K key, V value) {
        boolean exsit=false;
    	if (mMap.containsKey(key)) {
    		exsit=true;
            // On a duplicate key the stored task is kept and the passed one is dropped; the old
            // task just moves to the end.
            value = mMap.remove(key);
            mList.remove(value);
        }
    	mMap.put(key, value);
        mList.add(mList.size(), value);
        return exsit;
    }
    
    public boolean isExist(K key) {
        return mMap.containsKey(key);
    }
    
    public V poll() {
    	if (isEmpty()) {
    		return null;
    	}else {
    		V v=mList.get(mList.size()-1);
    		mList.remove(v);
    		mMap.remove(v.getTag());
    		return v;
    	}
    }
    
    public int size() {
        return mList.size();
    }
    
    public boolean isEmpty() {
        return mList.size()<=0;
    }
}
