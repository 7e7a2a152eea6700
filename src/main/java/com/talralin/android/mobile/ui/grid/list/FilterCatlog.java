/*
 * Holds a filter's numeric ID and description; the constructor unboxes the Long id, so a null id
 * throws NullPointerException.
 */
package com.talralin.android.mobile.ui.grid.list;

public class FilterCatlog {

	private String filterDesc;
	private long filterID;
	
	public FilterCatlog(Long id,String tagDesc) {
		
		setFilterID(id);
		setFilterDesc(tagDesc);
	}
	
	public Long getFilterID() {
		return filterID;
	}
	
	public String getFilterDesc() {
		return filterDesc;
	}
	public void setFilterDesc(String filterDesc) {
		this.filterDesc = filterDesc;
	}
	public void setFilterID(long filterID) {
		this.filterID = filterID;
	}
	
	
}
