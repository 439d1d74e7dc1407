/*
 * One page of Post entries plus an isEnd flag, readable through getters only.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class PostList implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isEnd;
	private List<Post> posts;
	public List<Post> getPosts() {
		return posts;
	}
	public boolean isEnd() {
		return isEnd;
	}
	
}
