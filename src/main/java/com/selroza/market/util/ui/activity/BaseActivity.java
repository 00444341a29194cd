/*
 * Base Activity that screens extend to share setup: an inflater, a handler that calls back into
 * handleMessage, analytics pause and resume reporting, a loading dialog, a network-settings prompt
 * and broadcast routing. onCreate builds a BroadcastManager for a fixed list of action codes, and
 * notifyBroadcast routes image and file-download messages to the registered child listeners and
 * the other actions to empty hooks that subclasses override. onDestroy tears the manager down and
 * dismisses the dialog.
 */
package com.selroza.market.util.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selroza.market.R;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.HandlerCallback;
import com.selroza.market.util.io.NormalHandler;
import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class BaseActivity extends Activity implements BroadcastListener,HandlerCallback{
	
    /**
     * Set in onCreate, so it is null before super.onCreate has run in a subclass.
     */
    protected LayoutInflater mLayoutInflater;
    
    protected NormalHandler<HandlerCallback> mHandler;
    
    /**
     * Self reference used where a context is needed, as in checkNetwort.
     */
    protected BaseActivity mBaseActivity;
    
    private Dialog mLoadingView;
    
    /**
     * A HashSet, so adding the same listener twice keeps one entry, judged by the listener's
     * equals and hashCode.
     */
    private Set<BroadcastListener> mBroadcastView = new HashSet<BroadcastListener>();
    private BroadcastManager mBroadcastManager;
    
    /**
     * True between onPause and onResume, so subclasses can skip UI work while the activity is not
     * resumed.
     */
    protected boolean mPause;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mBaseActivity = this;
    	mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	mHandler = new NormalHandler<HandlerCallback>(this);  	
    	// Registered last, after the handler and inflater exist.
    	initBroadcast();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mPause = false;
	}

	@Override
	protected void onDestroy() {
		 destoryBroadcast();
		 // Dismissing before super.onDestroy avoids leaving a dialog attached to a window that is
		 // going away.
		 dismissLoadingView();
		super.onDestroy();
	}
	
	
	
	protected void showLoadingView() {		
		// Only one loading dialog exists at a time; a second call replaces the first.
		if (mLoadingView != null)
			dismissLoadingView();
		View v = mLayoutInflater.inflate(R.layout.layout_loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView)v.findViewById(R.id.img);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim); 
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		mLoadingView = new Dialog(this, R.style.loading_dialog);
		mLoadingView.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mLoadingView.show();
	}

	protected void dismissLoadingView() {
		if (mLoadingView != null && mLoadingView.isShowing())
			mLoadingView.dismiss();
		// The reset lets showLoadingView and onDestroy call this repeatedly without error.
		mLoadingView = null;
	}
    
    // registers for the broadcast types handled in notifyBroadcast()
    private void initBroadcast(){
		// The guard keeps a second manager from being created if this runs again.
		if(mBroadcastManager == null){
			mBroadcastManager = new BroadcastManager(this, new int[]{ BroadcastManager.ACTION_IMAGE_REQUEST,
					BroadcastManager.ACTION_FILE_DOWNLOAD, BroadcastManager.ACTION_HTTP_REQUEST,
					BroadcastManager.ACTION_UNZIP_SUCCESS, BroadcastManager.ACTION_APP_CHANGE,
					BroadcastManager.ACTION_APP_INSTALLED_OK, BroadcastManager.ACTION_CLEAR_DETAIL,
					BroadcastManager.ACTION_CLEAR_DOWNLOAD });
			mBroadcastManager.setBroadcastListener(this);
		}
	}
    
  	private void destoryBroadcast(){
  		if(mBroadcastManager!=null){
  			mBroadcastManager.onDestory();
  		}
  	}
  	
	@Override
	public void notifyBroadcast(Message msg) {
		// ACTION_UNZIP_SUCCESS is registered but reaches no case, so such messages are ignored
		// here.
		switch (msg.what) {
		case BroadcastManager.ACTION_IMAGE_REQUEST:
		case BroadcastManager.ACTION_FILE_DOWNLOAD:
			broadcastView(msg);
			break;
		case BroadcastManager.ACTION_HTTP_REQUEST:
			// The object is the HttpResponse that HttpTask put into the broadcast Intent.
			HttpResponse httpResponse = (HttpResponse)msg.obj;
			broadcastHttp(httpResponse);
			break;
		case BroadcastManager.ACTION_APP_CHANGE:
			appChanged();
			break;
		case BroadcastManager.ACTION_APP_INSTALLED_OK:
			notifyAppInstalledOk();
			break;
		case BroadcastManager.ACTION_CLEAR_DETAIL:
			clearDetail();
			break;
		case BroadcastManager.ACTION_CLEAR_DOWNLOAD:
			clearDownload();
			break;
		}
	}
	
	/**
	 * Empty hooks; subclasses override only those they need.
	 */
	protected void clearDownload() {
		
	}

	protected void clearDetail() {
		
	}

	protected void notifyAppInstalledOk(){
		
	}
  	
	protected void appChanged() {
		
	}

	protected void broadcastView(Message msg){
		// HashSet order is undefined, and adding or removing listeners from inside a callback
		// would throw ConcurrentModificationException.
		for (BroadcastListener item : mBroadcastView) {
			item.notifyBroadcast(msg);
		}
	}
	
	protected void broadcastHttp(HttpResponse response) {
	
	}

	public void addBroadcastView(BroadcastListener broadcastListener) {
		mBroadcastView.add(broadcastListener);
	}
	
	public void removeBroadcactView(BroadcastListener broadcastListener){
		mBroadcastView.remove(broadcastListener);
	}
	
	@Override
	public void handleMessage(Message msg) {
		
	}
	
	public void checkNetwort() {
	    // Does nothing when a network is available.
	    if (!SystemInfoUtil.isNetworkAvailable(mBaseActivity)) {
	    	showNetworkDialog();
	    }
	}
	
	
	
	private void showNetworkDialog() {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.network_not_open);
		builder.setMessage(getString(R.string.network_not_open_msg));
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Opens the system wireless settings; the negative button has a null listener, so
				// it only closes the dialog.
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);								
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

    
}
