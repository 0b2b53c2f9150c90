/*
 * Bundles the optional container, icon and label views of one button.
 */
package com.esri.indoors.helpers

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class AppLaunchButton(val button: ViewGroup?, val icon: ImageView?, val text: TextView?)
