/*
 * Controls a shared header layout: a bind method looks up the header's views by id from an
 * activity or a fragment's root view, optionally pads the header below a translucent status bar,
 * and applies the dark style. After binding, the setters change the title, the left and right
 * icons or texts, a custom view and the loading indicator. Every other instance method uses the
 * looked-up views, so a bind call must come first, and the layout must contain each id the methods
 * in use touch.
 */
package com.elmetra.qws.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.submarine.R;

public class HeaderBar
{
    public static final int STYLE_LIGHT = 1;
    public static final int STYLE_DARK = 2;
    public static final int STYLE_TRANSPARENT = 3;

    private View header;
    private View headerContent;
    private ViewGroup customHeader;
    private TextView title;
    private ImageView leftButton;
    private TextView leftText;
    private ImageView rightButton;
    private TextView rightText;
    private View loadingView;
    /**
     * Counts outstanding showLoading calls so the indicator stays up until each has a matching
     * hideLoading.
     */
    private int loadingCount = 0;
    /**
     * Last style passed to setHeaderStyle; getStyle turns it into a color.
     */
    int style;
    Activity activity;

    public void bindActivityHeader(Activity activity)
    {
        header = activity.findViewById(R.id.layoutHeader);
        headerContent = activity.findViewById(R.id.layoutHeaderContent);
        customHeader = (ViewGroup) activity.findViewById(R.id.layoutCustomHeader);
        title = (TextView) activity.findViewById(R.id.tvTitle);
        leftButton = (ImageView) activity.findViewById(R.id.ibtnLeft);
        leftText = (TextView) activity.findViewById(R.id.btnLeft);
        rightButton = (ImageView) activity.findViewById(R.id.ibtnRight);
        loadingView = activity.findViewById(R.id.headerLoadding);
        rightText = (TextView) activity.findViewById(R.id.btnRight);

        this.activity = activity;
        // Binding also resets the style to dark, replacing any header background set in the
        // layout.
        applyStatusBarPadding(activity, header);
        setHeaderStyle(HeaderBar.STYLE_DARK);
    }

    public void bindFragmentHeader(Fragment fragment, View rootView)
    {
        findHeaderViews(rootView);
        this.activity = fragment.getActivity();
        applyStatusBarPadding(fragment.getActivity(), header);
        setHeaderStyle(HeaderBar.STYLE_DARK);
    }

    /**
     * Same lookup as bindFragmentHeader but without the status-bar padding step.
     */
    public void bindFragmentHeaderNoPadding(Fragment fragment, View rootView)
    {
        findHeaderViews(rootView);
        this.activity = fragment.getActivity();
        setHeaderStyle(HeaderBar.STYLE_DARK);
    }

    private void findHeaderViews(View rootView)
    {
        header = rootView.findViewById(R.id.layoutHeader);
        headerContent = rootView.findViewById(R.id.layoutHeaderContent);
        customHeader = (ViewGroup) rootView.findViewById(R.id.layoutCustomHeader);
        title = (TextView) rootView.findViewById(R.id.tvTitle);
        leftButton = (ImageView) rootView.findViewById(R.id.ibtnLeft);
        leftText = (TextView) rootView.findViewById(R.id.btnLeft);
        rightButton = (ImageView) rootView.findViewById(R.id.ibtnRight);
        loadingView = rootView.findViewById(R.id.headerLoadding);
        rightText = (TextView) rootView.findViewById(R.id.btnRight);
    }

    public static void applyStatusBarPadding(Context context, View header)
    {
        // The status bar height is added on top of the existing top padding, so applying this
        // twice to one header shifts its content down by two status-bar heights.
        if(DeviceUtils.isTranslucentStatusBar())
        {
            int statusBarHeight = AppUtil.getStatusBarHeight(context);
            header.setPadding(header.getPaddingLeft(), header.getPaddingTop() + statusBarHeight, header.getPaddingRight(), header.getPaddingBottom());
        }
    }

    public void setHeaderStyle(int style)
    {
        this.style = style;
        // Unknown style values only set the dark background and leave text colors as they were;
        // the right text is black in the transparent style but white in the dark one.
        switch (style)
        {
            case STYLE_LIGHT:
                title.setTextColor(Color.argb(255, 79, 79, 79));
                rightText.setTextColor(Color.BLACK);
                header.setBackgroundColor(Color.parseColor("#F5F5F5"));
                break;
            case STYLE_DARK:
                title.setTextColor(Color.WHITE);
                rightText.setTextColor(Color.WHITE);
                header.setBackgroundColor(Color.parseColor("#131313"));
                break;
            case STYLE_TRANSPARENT:
                title.setTextColor(Color.WHITE);
                rightText.setTextColor(Color.BLACK);
                header.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                header.setBackgroundColor(Color.parseColor("#131313"));
                break;
        }
    }
    
    /**
     * Mirrors the backgrounds in setHeaderStyle so a color can be had without a bound header.
     */
    public static int getStyleBackgroundColor(int style)
    {
        switch (style)
        {
            case STYLE_LIGHT:
                return Color.parseColor("#F5F5F5");
            case STYLE_DARK:
                return Color.parseColor("#131313");
            case STYLE_TRANSPARENT:
                return Color.TRANSPARENT;
            default:
                return Color.parseColor("#131313");
        }
    }
    
    /**
     * Returns the background color for the stored style, not the style constant itself.
     */
    public int getStyle()
    {
        return getStyleBackgroundColor(style);
    }

    public void setHeaderBackgroundColor(int color)
    {
        header.setBackgroundColor(color);
    }

    public void setTitleRes(int resId)
    {
        title.setText(resId);
    }

    public void setTitle(String text)
    {
        title.setText(text);
    }

    public TextView getTitleView()
    {
        return title;
    }

    public void hideHeaderContent()
    {
        headerContent.setVisibility(View.GONE);
    }

    public void showHeaderContent()
    {
        headerContent.setVisibility(View.VISIBLE);
    }
    
    /**
     * The title is hidden, and each call adds another child to the custom container without
     * removing earlier ones.
     */
    public void setCustomHeader(View view)
    {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setVisibility(View.GONE);
        customHeader.addView(view, params);
    }

    public void setLeftIcon(int resourceId, View.OnClickListener listener)
    {
        leftButton.setImageResource(resourceId);
        leftButton.setOnClickListener(listener);
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setLeftText(String text, View.OnClickListener listener)
    {
        leftText.setText(text);
        leftText.setOnClickListener(listener);
        leftText.setVisibility(View.VISIBLE);
    }

    public void setRightIcon(int resourceId, View.OnClickListener listener)
    {
        rightButton.setImageResource(resourceId);
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void hideRightIcon()
    {
        rightButton.setVisibility(View.GONE);
    }

    public void setRightText(String text, View.OnClickListener listener)
    {
        rightText.setText(text);
        rightText.setOnClickListener(listener);
        rightText.setVisibility(View.VISIBLE);
    }

    public void hideRightText()
    {
        rightText.setVisibility(View.GONE);
    }

    public void showRightText()
    {
        rightText.setVisibility(View.VISIBLE);
    }

    public void showLoading()
    {
        // Two showLoading calls and one hideLoading leave the count at 1 and the indicator
        // visible; the second hideLoading hides it.
        loadingCount++;
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading()
    {
        loadingCount--;
        // The count is not clamped at zero: after two extra hides it is -2, a showLoading makes it
        // -1 and shows the view, and the next hideLoading hides it again.
        if(loadingCount <= 0)
            loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the indicator directly, leaving the count kept by showLoading and hideLoading
     * untouched.
     */
    public void showLoadingIndicator()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoadingIndicator()
    {
        // Hides the indicator whatever showLoading calls are outstanding; the count stays as it
        // is.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The click uses the activity passed here, not the one stored at bind time.
     */
    public void setBackButton(final Activity activity)
    {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImageResource(R.drawable.icon_back);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				if (activity instanceof BaseFragmentActivity)
				{
					// When the BaseFragmentActivity's isStateSaved() is true, the activity is
					// finished outright instead of going through onBackPressed; any other activity
					// always gets onBackPressed.
					if (((BaseFragmentActivity) activity).isStateSaved())
					{
						activity.finish();
					}
					else
						activity.onBackPressed();
				}
				else
					activity.onBackPressed();
            }
        });
    }
}
