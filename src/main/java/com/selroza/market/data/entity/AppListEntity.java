/*
 * Parses a JSON array into AppEntity objects, one per element, by handing the text of each element
 * to AppEntity.parseEntity.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<AppEntity> mApps = new ArrayList<AppEntity>();

	public List<AppEntity> getApps() {
		return mApps;
	}

	
    @Override
    public void parseEntity(String string) throws JSONException {
        // Appends to the existing list, so a reused instance keeps earlier entries. A bad element
        // throws after the earlier ones were added.
        JSONArray array = new JSONArray(string);
        for (int i = 0; i < array.length(); i++) {
            AppEntity app = new AppEntity();
            String json = array.getString(i);
            app.parseEntity(json);
            mApps.add(app);
        }
    }


}
