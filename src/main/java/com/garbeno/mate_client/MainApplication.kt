package com.garbeno.mate_client

import android.app.Application

import com.garbeno.mate.common.TodoDataConverter
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The widget, the services and the worker run without MainActivity, so the stores they
        // share are set up before any of them.
        SharedPrefsUtil.init(this)
        TodoMateAppWidgetRepository.init(this)
        TodoDataConverter.setAppContext(this)
    }
}
