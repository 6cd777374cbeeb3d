/*
 * Custom title bar: a LinearLayout whose children (title, left and right buttons, a toggle and a
 * header container) are looked up by id in init and cached in fields. init must run after the
 * children are inflated and before any setter, because setTitle, setHeader and the set*Button
 * methods use the fields unchecked. The show, hide and toggle helpers skip null fields. Clicks are
 * forwarded to CallBack objects with isError false.
 */
package com.garbenor.chauffeurdrive.driver.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.sinata.CallBack;

import com.garbenor.chauffeurdrivedriver.R;

public class NavigationBar extends LinearLayout {
	/**
	 * Only rightToggleButtonId is read here, by init, so it must hold the toggle's id before init
	 * runs.
	 */
	public static int leftButtonId;
	public static int rightButtonId;
	public static int rightToggleButtonId;
	public static int headerViewGroupId;
	public static int navTitleTextViewId;

	Button leftButton;
	Button rightButton;
	ToggleButton rightToggleButton;
	TextView navTitleTextView;
	ViewGroup headerViewGroup;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public NavigationBar init() {
		return init(false);
	}

	/**
	 * With isRoot false, the left button becomes a back button with empty text and its arrow kept,
	 * and it finishes the host; the cast needs the view's Context to be an Activity. Returns this
	 * for chaining.
	 */
	public NavigationBar init(boolean isRoot) {

		headerViewGroup = (ViewGroup) findViewById(R.id.headerViewGroup);
		navTitleTextView = (TextView) findViewById(R.id.navTitleTextView);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		rightToggleButton = (ToggleButton) findViewById(rightToggleButtonId);

		if (!isRoot) {
			setLeftButton("", new CallBack() {
				@Override
				public void run(boolean isError, Object data) {
					((Activity) getContext()).finish();
				}
			}, true);
		}

		return this;
	}

	public void setTitle(String title) {
		navTitleTextView.setText(title);
	}

	/**
	 * Appends to the container rather than replacing its children, so each call adds another view.
	 */
	public void setHeader(ViewGroup header) {
		headerViewGroup.addView(header);
	}

	/**
	 * 设置主页面左头按钮(保证此布局中,id为leftButton的Button存在)
	 *
	 * @param text      按钮显示的字
	 * @param callBack  将点击事件的处理放到onclick()里
	 * @param haveArrow 是否有返回箭头
	 */
	public void setLeftButton(String text, final CallBack callBack, boolean haveArrow) {
		// Shown on every call, which undoes hideLeftButton; with haveArrow true the layout's own
		// drawables stay.
		leftButton.setVisibility(VISIBLE);
		if (!haveArrow)
			leftButton.setCompoundDrawables(null, null, null, null);
		leftButton.setText(text);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.run(false, null);
			}
		});
	}

	/**
	 * 设置主页面右头按钮(保证此布局中,id为rightButton的Button存在)
	 *
	 * @param text     按钮显示的字
	 * @param left     左边图片
	 * @param right    右边图片
	 * @param top      上边图片
	 * @param bottom   下边图片
	 * @param callBack 将点击事件的处理放到onclick()里
	 */
	public void setRightButton(String text, Drawable left, Drawable right, Drawable top, Drawable bottom, final CallBack callBack) {
		rightButton.setVisibility(VISIBLE);
		rightButton.setText(text);
		// The parameters arrive as left, right, top, bottom, but Android takes left, top, right,
		// bottom, so they are reordered here; a null leaves that side empty.
		rightButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the left button, the clicked view is passed as data.
				callBack.run(false, v);
			}
		});
	}

	/**
	 * 设置右边切换按钮
	 *
	 * @param ontext   开启时显示的文字
	 * @param offtext  关闭时显示的文字
	 * @param listener 监听
	 */
	public void setRightToggleButton(String ontext, String offtext, final OnTouchListener listener) {
		rightToggleButton.setVisibility(VISIBLE);
		// The toggle takes the right button's place; GONE frees its space, unlike the INVISIBLE
		// used by hideRightButton.
		rightButton.setVisibility(GONE);

		rightToggleButton.setText(offtext);
		rightToggleButton.setTextOn(ontext);
		rightToggleButton.setTextOff(offtext);
		rightToggleButton.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				listener.onTouch(v, event);
				// Returning true consumes every touch, so the ToggleButton never toggles itself on
				// a click; its state changes only through toggleButton(). The wrapped listener's
				// own return value is ignored.
				return true;
			}
		});

	}

	/**
	 * 显示左边按钮
	 */
	public void showLeftButton() {
		if (leftButton != null)
			leftButton.setVisibility(VISIBLE);
	}

	/**
	 * 显示右边按钮
	 */
	public void showRightButton() {
		if (rightButton != null)
			rightButton.setVisibility(VISIBLE);
	}
	/**
	 * 隐藏右边按钮
	 */
	public void hideRightButton() {
		// INVISIBLE keeps the button's space, so neighbouring views keep their positions.
		if (rightButton != null)
			rightButton.setVisibility(INVISIBLE);
	}

	/**
	 * 按钮变化
	 */
	public void toggleButton() {
		// Flipping the checked state also swaps the label between the on and off texts.
		if (rightToggleButton != null)
			rightToggleButton.toggle();
	}
	/**
	 * 隐藏左边按钮
	 */
	public void hideLeftButton() {
		if (leftButton != null)
			leftButton.setVisibility(INVISIBLE);
	}
	/**
	 * 取得右边Button
	 */
	public Button getRightButton() {
		return rightButton;
	}

	/**
	 * 取得左边Button
	 */
	public Button getLeftButton() {
		return leftButton;
	}



}
