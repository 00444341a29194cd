/*
 * Stand-in for the update SDK's listener interface, which no registry here serves.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
