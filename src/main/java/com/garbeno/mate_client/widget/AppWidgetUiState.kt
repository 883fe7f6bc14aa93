/*
 * Base type for the states an app widget's UI can be in.
 */
package com.garbeno.mate_client.widget

sealed class AppWidgetUiState
