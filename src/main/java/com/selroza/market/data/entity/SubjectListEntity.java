/*
 * Builds a list of SubjectEntity objects from a JSON array, parsing each element as one subject.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SubjectListEntity extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<SubjectEntity> mSubjects = new ArrayList<SubjectEntity>();

	public List<SubjectEntity> getSubjects() {
		return mSubjects;
	}

	/**
	 * Adds to the existing list, so a second parse appends rather than replaces. There is no
	 * setter, and getSubjects returns the list object itself.
	 */
	@Override
	public void parseEntity(String json) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		for (int i = 0; i < jsonArray.length(); i++) {
			SubjectEntity subjectEntity = new SubjectEntity();
			String item = jsonArray.getString(i);
			subjectEntity.parseEntity(item);
			mSubjects.add(subjectEntity);
		}
	}
}
