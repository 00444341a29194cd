/*
 * Parses a JSON array into AppTypeEntity objects, one per element, kept in array order in
 * mAppTypes.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppTypeListEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<AppTypeEntity> mAppTypes = new ArrayList<AppTypeEntity>();

	public List<AppTypeEntity> getAppTypes() {
		return mAppTypes;
	}

	
    @Override
    public void parseEntity(String string) throws JSONException {
        // Appends rather than replaces, so a reused instance accumulates entries. getAppTypes
        // hands out this same list.
        JSONArray array = new JSONArray(string);
        for (int i = 0; i < array.length(); i++) {
        	AppTypeEntity appType = new AppTypeEntity();
            String json = array.getString(i);
            appType.parseEntity(json);
            mAppTypes.add(appType);
        }
    }


}
