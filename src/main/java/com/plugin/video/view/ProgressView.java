/*
 * A progress bar for use from layouts that always takes the platform's horizontal look, passed as
 * a style resource with no style attribute.
 */
package com.plugin.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** 录制进度条，以秒为单位 */
public class ProgressView extends ProgressBar {

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
	}
}
