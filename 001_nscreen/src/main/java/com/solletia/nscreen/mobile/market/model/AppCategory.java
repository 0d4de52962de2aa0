/*
 * Plain data holder for one category entry: id, icon, name, description and app count.
 */
package com.solletia.nscreen.mobile.market.model;

/**
 * 分类列表项
 */
public class AppCategory
{
	public int id;
	public String icon;
	public String name;
	public String desc;
	public int appNum;
}
