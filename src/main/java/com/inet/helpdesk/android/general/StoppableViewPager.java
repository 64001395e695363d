package com.inet.helpdesk.android.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A {@link ViewPager} whose paging by swipe can be switched off, e.g. while an action mode is
 * shown
 */
public class StoppableViewPager extends ViewPager
{

  private boolean pagingEnabled = true;

  public StoppableViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public StoppableViewPager(Context context)
  {
    super(context);
  }

  /**
   * Enables or disables changing the page by swiping.
   * 
   * @param pagingEnabled true to allow swiping
   */
  public void setPagingEnabled(boolean pagingEnabled)
  {
    this.pagingEnabled = pagingEnabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    return pagingEnabled && super.onTouchEvent(ev);
  }

  /**
   * While paging is disabled the touches are left to the page's own views.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    return pagingEnabled && super.onInterceptTouchEvent(ev);
  }

}
