package com.inet.helpdesk.android.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An {@link AutoCompleteTextView} which filters and shows the drop-down list
 * also when there are no characters in it
 */
public class AutoDropDownAutoCompleteTextView extends AutoCompleteTextView
{

  public AutoDropDownAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public AutoDropDownAutoCompleteTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public AutoDropDownAutoCompleteTextView(Context context)
  {
    super(context);
  }
  
  /**
   * Always true, so filtering and the drop-down start even with empty text, whatever the
   * threshold.
   */
  @Override
  public boolean enoughToFilter()
  {
    return true;
  }

}
