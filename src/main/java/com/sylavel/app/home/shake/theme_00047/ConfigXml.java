/*
 * Plain holder for a category string and an id string; the copy constructor copies both from
 * another instance, and the empty constructor leaves both null.
 */
package com.sylavel.app.home.shake.theme_00047;

public class ConfigXml {

	public String mCategory;
	public String mId;
	
	public ConfigXml() {
		
	}
	
	public ConfigXml(ConfigXml item) {
		mCategory = item.mCategory;
		mId = item.mId;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public String getMid() {
		return mId;
	}

	public void setMid(String mid) {
		mId = mid;
	}

}
