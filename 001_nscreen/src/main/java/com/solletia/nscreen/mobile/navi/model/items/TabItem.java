/*
 * Holds one bottom tab's display name, default web page URL and integer tag as a serializable
 * value. Equality and hashing use only the URL, so two items with the same URL but different names
 * or tags are equal and collide as set members or map keys.
 */
package com.solletia.nscreen.mobile.navi.model.items;

import java.io.Serializable;

public class TabItem implements Serializable 
{  
	private static final long serialVersionUID = 1L;    
	//底部TAB名称
	private String tabName; 
    
	//底部TAB对应的WebView要显示的默认网页路径
	private String tabWebSiteUrl;
	
	//底部TAB对应的Tag,-1为默认值
	private int tabTag = -1;
	
	/**
	 * The no-argument constructor leaves both strings null and the tag at -1.
	 */
	public TabItem()
	{
	}
	
	public TabItem(String tabName,String tabWebSiteUrl,int tabTag)
	{
		this.tabName = tabName;
		this.tabWebSiteUrl = tabWebSiteUrl;
		this.tabTag = tabTag;
	}
	
	public String getTabName() 
	{
		return tabName;
	}

	public void setTabName(String tabName) 
	{
		this.tabName = tabName;
	}

	public String getTabWebSiteUrl() 
	{
		return tabWebSiteUrl;
	}

	public void setTabWebSiteUrl(String tabWebSiteUrl) 
	{
		this.tabWebSiteUrl = tabWebSiteUrl;
	}
	
	public int getTabTag() 
	{
		return tabTag;
	}

	public void setTabTag(int tabTag) 
	{
		this.tabTag = tabTag;
	}
	
	/**
	 * Hashes only tabWebSiteUrl to stay consistent with equals; a null URL contributes 0, giving
	 * 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((tabWebSiteUrl == null) ? 0 : tabWebSiteUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TabItem other = (TabItem) obj;
		if (tabWebSiteUrl == null) {
			if (other.tabWebSiteUrl != null)
				return false;
		} else if (!tabWebSiteUrl.equals(other.tabWebSiteUrl))
			return false;
		return true;
	}
	
}
