/*
 * Filters an update list after a successful response. Every app whose id SuggestSet records under
 * kind 3 is dropped. The list from the parsed AppListEntity is edited in place, so anyone who
 * calls getApps afterward sees only the remaining apps.
 */
package com.selroza.market.http.response;

import android.content.Context;

import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;

import java.util.List;

public class AppUpdateResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;

	@Override
	public void saveDataToDB(Context context) throws Exception {
		AsyncTask.TaskError error = getTaskError();
		if (error == AsyncTask.TaskError.NONE) {
			AppListEntity appListEntity = (AppListEntity) getBaseEntity();
			int code = appListEntity.getCode();
			if (code == 0) {
				List<AppEntity> apps = appListEntity.getApps();
				for (int i = 0; i < apps.size(); i++) {
					// On interrupt the loop stops early, and any apps not yet checked stay in the
					// list unfiltered.
					if (Thread.interrupted()) {
						break;
					}
					AppEntity entity = apps.get(i);
					// 去掉已被忽略的更新
					boolean exsit = SuggestSet.isSuggestExsit(context,
							entity.getAppId(), 3);
					if (exsit) {
						apps.remove(entity);
						// Removing an item shifts later items left. Stepping i back makes the loop
						// check the same slot again. For example, after removing index 2 of 5, the
						// old index 3 is checked next at 2.
						i--;
					}
				}
			}
		}
	}
}
