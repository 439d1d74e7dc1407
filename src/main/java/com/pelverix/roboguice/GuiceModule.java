/*
 * Supplies the dependency-injection bindings: each @Provides method builds one app-wide instance.
 * Each is marked @Singleton, so the injector calls it at most once and reuses the result.
 * configure() adds no explicit bindings of its own.
 */
package com.pelverix.roboguice;

import android.content.Context;

import app.api.BookApi;
import app.api.BookCommentService;
import app.api.BookPacketService;
import app.api.SignedApiClient;
import app.api.UserService;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.pelverix.db.DBHelper;

import java.io.Serializable;

public class GuiceModule extends AbstractModule implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	protected void configure() {
	}
	
	@Provides
	@Singleton
	DBHelper dbHelper(Context c){
		// The helper comes from its own static factory, fed with the Context the injector already
		// binds, rather than from a new instance.
		return DBHelper.getDBHelperInstance(c);
	}
	
	@Provides
	@Singleton
	UserService userService(){
		return new UserService();
	}
	
	@Provides
	@Singleton
	BookApi bookService(){
		return new BookApi();
	}
	
	@Provides
	@Singleton
	BookCommentService bookCommentService(){
		return new BookCommentService();
	}
	
	@Provides
	@Singleton
	BookPacketService bookPacketService(){
		return new BookPacketService();
	}
	
	@Provides
	@Singleton
	SignedApiClient shortEssayService(){
		return new SignedApiClient();
	}
}
