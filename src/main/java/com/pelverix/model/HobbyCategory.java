/*
 * Serializable list item for an interest category with an ID, a name, sub-categories and a VIP
 * flag. getHobbyIdByTypename turns the string ID into an int.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;
import java.util.List;

/**
 * 分类
 *
 */
public class HobbyCategory implements ListItem,Serializable{
	private static final long serialVersionUID = 1L;
	private boolean isChecked=false;
	private boolean isVip=false;
	private String id;
	private String name;
	private List<Category> cats;
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public List<Category> getCats() {
		return cats;
	}
	public boolean isVip() {
		return isVip;
	}
	public void setVip(boolean isVip) {
		this.isVip = isVip;
	}
	
	/**
	 * 获取兴趣ID，解析失败时返回2
	 * @return
	 */
	public int getHobbyIdByTypename(){
		// Fallback returned whenever the ID cannot be parsed.
		int result=2;
		try{
			// An ID of "15" yields 15; a null, empty or non-numeric ID such as "abc" throws, the
			// exception is swallowed and 2 is returned.
			result=Integer.parseInt(id);
		}catch(Exception ex){
			
		}
		return result;
	}
}
