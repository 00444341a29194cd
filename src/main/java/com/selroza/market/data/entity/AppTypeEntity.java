/*
 * Holds one app type record (id, name, icon and app count), filled from a JSON object by
 * parseEntity or set directly.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTypeEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private long mTypeId;
	/**
	 * The name and icon stay null until set or parsed, unlike the AppEntity strings, which start
	 * empty.
	 */
	private String mTypeName;
	private String mIcon;
	private int mAppSum;

	public long getTypeId() {
		return mTypeId;
	}

	public void setTypeId(long typeId) {
		mTypeId = typeId;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public void setTypeName(String typeName) {
		mTypeName = typeName;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public int getAppSum() {
		return mAppSum;
	}

	public void setAppSum(int appSum) {
		mAppSum = appSum;
	}
	
    @Override
    public void parseEntity(String string) throws JSONException {
        JSONObject obj = new JSONObject(string);
        
        if (!obj.isNull("TypeId")) {
        	mTypeId = obj.getLong("TypeId");
        }
        
        if (!obj.isNull("TypeName")) {
        	mTypeName = obj.getString("TypeName");
        }
        
        if (!obj.isNull("Icon")) {
        	mIcon = obj.getString("Icon");
        }
        
        if (!obj.isNull("AppSum")) {
        	mAppSum = obj.getInt("AppSum");
        }
        
        
    }
	

}
