package com.plugin.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.plugin.video.util.ConvertToUtils;

/** 录制时间显示 */
public class TimerView extends TextView {

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param type 1 已录制时长，2 剩余时长
	 * @param max 最长录制秒数
	 * @param elapsed 已录制秒数
	 */
	public void setTime(int type, int max, int elapsed) {
		// Any type other than 1 shows time left: max 10, elapsed 4 gives 00:06.
		setText(ConvertToUtils.getTextTime(type == 1 ? elapsed : max - elapsed));
	}
}
