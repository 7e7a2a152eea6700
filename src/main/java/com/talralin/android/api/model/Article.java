/*
 * Article record with content, author and an indexed UnityId, identified and ordered by its Id.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.PrimaryKey;
import com.j256.ormlite.field.DatabaseField;

public class Article implements PrimaryKey<Article>{

	@Override
	public Long getPrimaryKey() {
		return Id;
	}
	@DatabaseField
	public String Content;
	@DatabaseField
	public Long CreationDate;
	@DatabaseField(id = true)
	public Long Id;
	@DatabaseField
	public String ImageUrl;
	@DatabaseField
	public String Title;
	@DatabaseField
	public String Author;
	@DatabaseField(index = true)
	public Long UnityId;
	
	/**
	 * Ascending by Id; a null Id on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Article a) {
		return Id.compareTo(a.Id);
	}
	
}
