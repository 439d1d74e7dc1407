/*
 * Runs three startup configuration calls in a fixed order, each in its own try block, so an
 * exception from one is printed and the later calls still run; the return values of the last two
 * are discarded.
 */
package com.pelverix.task.conf;

import app.api.ConfigManager;

import app.notch.NotchHelper;

import com.pelverix.util.AppPreferences;

public class InitConfigTask implements Runnable {
    @Override
    public void run() {
        try {
            AppPreferences.setMiuiSystem(NotchHelper.isXiaomi());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ConfigManager.getWebApiBaseUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ConfigManager.buildJwtHeader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
