/*
 * Logs a user-agreement button click as a stat record, built through LoginActivityNew's static
 * bridge for the held activity.
 */
package com.pelverix.activity;

import android.view.View;

import app.stats.StatUploader;
import analytics.ActionType;

class UserAgreementClickListener implements View.OnClickListener {

    LoginActivityNew activity;

    @Override
    public void onClick(View v) {
        StatUploader.addToDB(LoginActivityNew.buildTrackEventForActivity(activity, ActionType.click,"用户协议_button",null));
    }
}
