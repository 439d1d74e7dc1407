/*
 * Sends a name and value pair to the user service's createDiscuss call in the background and
 * returns its Boolean result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;

public class SavePreferenceTask extends BaseRoboAsyncTask {
  @Inject
  UserService service;
  private String name;
  private String value;

  @Override
  protected Object run() throws Exception {
    return savePreference();
  }

  public SavePreferenceTask(Context context, String name, String value) {
    super(context);
    this.name = name;
    this.value = value;
  }

  protected Boolean savePreference() throws Exception {
    return service.createDiscuss(name, value);
  }

}
