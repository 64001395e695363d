/*
 * Shows one reastep per page in a ViewPager and keeps the page, the loading and error views, a
 * banner of the ticket's users and a text-to-speech bar in line with TicketDetails. onCreateView
 * builds the views and the pager adapter, and onActivityCreated then registers with the activity
 * for cursor 4 (pages), cursor 5 (users), load-state and step-selection events. Swiping hands the
 * new position to the activity, and step changes made elsewhere move the pager. The speech menu
 * item reads the current page's content from the adapter's cursor and passes it to the
 * TTSProvider, whose started and stopped callbacks fade the TTS bar in and out.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.general.StoppableViewPager;
import com.inet.helpdesk.android.general.TTSProvider;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.manager.ReaStepPositionManager;
import com.inet.helpdesk.shared.rpc.RPCUtils;

public class ReaStepPagerFragment
	extends Fragment
	implements ViewPager.OnPageChangeListener, StateChangeListener, CursorChangeListener, StepSelectionListener, TTSProvider.TTSStateListener
{
	private ReastepPagerAdapter reastepPagerAdapter;
	private StoppableViewPager viewPager;
	private View ttsContainer;
	private View ttsLabel;
	/**
	 * Null means no banner; only the cursor 5 listener sets it, and only when that cursor has more
	 * than one row.
	 */
	private String ticketUsersList = null;
	private TextView ticketUsersView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle pSavedInstanceState)
	{
		super.onActivityCreated(pSavedInstanceState);
		TicketDetails tdActivity = (TicketDetails)getActivity();
		tdActivity.addCursorChangeListener(4, this);
		// Each row of cursor 5 carries a JSON-encoded user name in "value"; the names are joined
		// with ", ", so two rows decoding to A and B give "A, B".
		tdActivity.addCursorChangeListener(5, new CursorChangeListener()
		{
			@Override
			public void cursorChanged(Cursor pCursor)
			{
				// The list is reset first, so a null, closed, empty or single-row cursor hides the
				// banner.
				ticketUsersList = null;
				if (pCursor != null && !pCursor.isClosed() && pCursor.getCount() > 1)
				{
					StringBuilder nameListBuilder = new StringBuilder();
					int columnPos = pCursor.getColumnIndex("value");
					if (pCursor.moveToFirst())
					{
						do
						{
							String contentField = pCursor.getString(columnPos);
							if (contentField != null)
							{
								String userName = RPCUtils.fromJson(contentField, String.class);
								if (nameListBuilder.length() > 0)
								{
									nameListBuilder.append(", ");
								}
								nameListBuilder.append(userName);
							}
						}
						while (pCursor.moveToNext());
					}
	
					// If every "value" is null, the list stays null and the banner is hidden.
					if (nameListBuilder.length() > 0)
					{
						ticketUsersList = nameListBuilder.toString();
					}
				}
				updateTicketUserView();
			}
		});
		tdActivity.addStateChangeListener(this);
		tdActivity.addStepSelectionListener(this);
	}

	/**
	 * Null list with a visible banner: slide it out. Non-null list: set its text and slide it in
	 * if hidden. A visible banner that already shows the same text is left alone. An early call,
	 * before the view exists, does nothing, which is why onCreateView calls this again.
	 */
	private void updateTicketUserView()
	{
		if (ticketUsersView == null)
		{
			return;
		}
		boolean isVisible = ticketUsersView.getVisibility() == View.VISIBLE;
		if (ticketUsersList == null && isVisible)
		{
			Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_slidedown);
			slideUp.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The text is cleared after hiding, so the next list always differs from the
					// view's text.
					ticketUsersView.setVisibility(View.GONE);
					ticketUsersView.setText("");
					ticketUsersView.setAnimation(null);
				}
			});
			ticketUsersView.setAnimation(slideUp);
			ticketUsersView.startAnimation(slideUp);
		}
		else if (ticketUsersList != null)
		{
			String currView = ticketUsersView.getText().toString();
			if (!ticketUsersList.equals(currView) || !isVisible)
			{
				ticketUsersView.setText(ticketUsersList);
				ticketUsersView.setSelected(true);
				if (!isVisible)
				{
					Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_slideup);
					slideDown.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							ticketUsersView.setAnimation(null);
						}
					});
					// The view is made visible before its slide-in starts so the animation is
					// drawn.
					ticketUsersView.setVisibility(View.VISIBLE);
					ticketUsersView.setAnimation(slideDown);
					ticketUsersView.startAnimation(slideDown);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
	{
		super.onCreateView(pInflater, pContainer, pSavedInstanceState);

		View myView = pInflater.inflate(R.layout.view_ticket_reasteppager_fragment, pContainer, false);
		
		ticketUsersView = (TextView)myView.findViewById(R.id.loggedinusers);
		viewPager = (StoppableViewPager)myView.findViewById(R.id.pager);
		// The adapter shares the activity's position manager, which maps between page positions
		// and reastep IDs.
		reastepPagerAdapter = new ReastepPagerAdapter(getChildFragmentManager(), ((TicketDetails)getActivity()).getPositionManager());
		viewPager.setAdapter(reastepPagerAdapter);

		viewPager.setPageMarginDrawable(R.drawable.pager_divider);
		// 12dp is converted to pixels for the current density, e.g. 24px at density 2.0; the int
		// cast truncates any fraction.
		float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		viewPager.setPageMargin((int)marginPx);
		viewPager.setOnPageChangeListener(this);

		ttsContainer = myView.findViewById(R.id.tts_container);
		ttsLabel = ttsContainer.findViewById(R.id.tts_label);
		ttsContainer.findViewById(R.id.tts_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				// The activity must implement TTSProvider.TTSManager; getTTSProvider may return
				// null, and then the tap does nothing.
				TTSProvider tts = ((TTSProvider.TTSManager)getActivity()).getTTSProvider();
				if (tts != null)
				{
					tts.stop();
				}
			}
		});

		updateTicketUserView();
		return myView;
	}

	@Override
	public void onPageScrollStateChanged(int pState)
	{
	}

	@Override
	public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int pPosition)
	{
		((TicketDetails)getActivity()).setSelectedID(pPosition);
	}

	@Override
	public void cursorChanged(Cursor pCursor)
	{
		// Null or empty cursors are ignored, and the adapter keeps its previous cursor.
		if (pCursor != null && pCursor.getCount() > 0)
		{
			// The step ID is read before the new cursor is set and looked up afterwards, so the
			// pager follows the step's ID rather than keeping its old index.
			int currentStep = ((TicketDetails)getActivity()).getCurrentStepID();
			reastepPagerAdapter.setCursor(pCursor);
			int index = ((TicketDetails)getActivity()).getPositionManager().getPositionForID(currentStep);
			int currSelected = viewPager.getCurrentItem();
			// E.g. the step was on page 2 and is now at index 3: the pager jumps to 3 without
			// animation. If the ID is not found (negative), the pager stays put and the step on
			// the current page becomes the selected one.
			if (index >= 0)
			{
				if (index != currSelected)
				{
					Log.d("HDMOBILE", "Restore position " + index + " for ReaID " + currentStep);
					viewPager.setCurrentItem(index, false);
				}
			}
			else
			{
				TicketDetails tdActivity = ((TicketDetails)getActivity());
				tdActivity.setSelectedID(currSelected);
				Log.d("HDMOBILE", "NO Restore position for ReaID " + currentStep + ", selecting ID " + tdActivity.getCurrentStepID());
			}
		}
	}

	@Override
	public void stateChanges(State pState, String pMsg)
	{
		// Events can arrive before the view is created or after it is destroyed.
		View myView = getView();
		if (myView == null)
		{
			return;
		}
		final View error    = myView.findViewById(R.id.error);
		switch (pState)
		{
			case IDLE:
			case LOADING:
				myView.findViewById(R.id.reasteppager_loading).setVisibility(View.VISIBLE);
				error.setVisibility(View.GONE);
				break;
			case LOADED:
				myView.findViewById(R.id.reasteppager_loading).setVisibility(View.GONE);
				error.setVisibility(View.GONE);
				break;
			// The error view must be a TextView, since the message is written into it.
			case ERROR:
				myView.findViewById(R.id.reasteppager_loading).setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				((TextView)error).setText(pMsg);
				break;
		}
	}
	
	@Override
	public void notifyStepChange(int pReaStepID, boolean pInitial)
	{
		// Step changes can arrive while the fragment is detached or before the position manager
		// exists; an unknown ID (negative position) leaves the pager unchanged.
		TicketDetails tdActivity = (TicketDetails)getActivity();
		if (tdActivity == null)
		{
			return;
		}
		ReaStepPositionManager manager = tdActivity.getPositionManager();
		if (manager == null)
		{
			return;
		}
		int position = manager.getPositionForID(pReaStepID);
		if (position >= 0)
		{
			viewPager.setCurrentItem(position, true);
		}
	}

	/**
	 * The error is stored per reastep in the shared position manager, and the pages are refreshed
	 * so they can show it.
	 */
	public void errorOccurred(int pReastepID, String pError)
	{
		TicketDetails tdActivity = (TicketDetails)getActivity();
		tdActivity.getPositionManager().setError(pReastepID, pError);
		reastepPagerAdapter.notifyDataSetChanged();
	}


	/**
	 * Usable only after onCreateView has set viewPager.
	 */
	public void setPagingEnabled(boolean pEnabled)
	{
		viewPager.setPagingEnabled(pEnabled);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.texttospeech, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The flag passed for the speech item is true only when a TTS provider exists and the
		// adapter has at least one page.
		TTSProvider tts = ((TTSProvider.TTSManager)getActivity()).getTTSProvider();
		((HDCompatibilityActivity)getActivity()).disableMenuItem(menu, R.id.menu_texttospeech,
		                                                         (tts != null) && (reastepPagerAdapter != null) && (reastepPagerAdapter.getCount() > 0));
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.menu_texttospeech)
		{
			return super.onOptionsItemSelected(item);
		}
		TTSProvider tts = ((TTSProvider.TTSManager)getActivity()).getTTSProvider();
		if (tts != null)
		{
			Cursor reastepCursor = reastepPagerAdapter.getCursor();
			if (reastepCursor != null && !reastepCursor.isClosed())
			{
				// The cursor belongs to the pager adapter, so its position is saved here and
				// restored after reading the current page.
				int oldPos = reastepCursor.getPosition();
				if (reastepCursor.moveToPosition(viewPager.getCurrentItem()))
				{
					String description = reastepCursor.getString( reastepCursor.getColumnIndex("content") );
					// Blank content stops any running speech instead of speaking.
					if (description == null || description.trim().length() <= 0)
					{
						tts.stop();
					}
					else
					{
						//Show reastep tab, which may not be the active one
						Fragment activeFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.ticketdetailsscreen_fragment);
						if (activeFragment instanceof TicketOverviewFragment)
						{
							((TicketOverviewFragment)activeFragment).showReastepTab();
						}

						// A nonzero "htmlcontent" column marks the content as HTML.
						boolean isHtml = reastepCursor.getInt(reastepCursor.getColumnIndex("htmlcontent")) != 0;
						if (isHtml)
						{
							// Head, script and style blocks and img tags are removed first ((?s)
							// lets "." cross newlines, and the lazy match ends at the first
							// closing tag). Html.fromHtml then yields plain text, so
							// "<p>Hi</p><script>x()</script>" is read as just Hi.
							description = Html.fromHtml(description.replaceAll("(?s)<head.*?</head>|<script.*?</script>|<style.*?</style>|<img.*?>", "")).toString();
						}
						// HTML made only of markup can turn out blank after conversion, so the
						// content is checked again.
						if (description.trim().length() > 0)
						{
							tts.speak(getActivity(), description);
						}
						else
						{
							tts.stop();
						}
					}
				}
				else
				{
					tts.stop();
				}
				reastepCursor.moveToPosition(oldPos);
			}
			else
			{
				tts.stop();
			}
		}
		// The item counts as handled even when no TTS provider exists.
		return true;
	}

	@Override
	public void ttsStarted()
	{
		// Acts only on INVISIBLE, the state ttsStopped leaves behind; the work is posted to the
		// view's UI thread, by which time the fragment may be detached, hence the activity check.
		if (ttsContainer != null && ttsContainer.getVisibility() == View.INVISIBLE)
		{
			ttsContainer.post(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentActivity parentActivity = getActivity();
					if (parentActivity != null)
					{
						Animation fadeDown = AnimationUtils.loadAnimation(parentActivity, R.anim.enter_fade);
						fadeDown.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation pAnimation)
							{
								// The bar becomes visible as the fade-in begins.
								ttsContainer.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animation pAnimation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation pAnimation)
							{
							}
						});
						ttsContainer.startAnimation(fadeDown);
						// The label keeps fading as a playing indicator until ttsStopped clears
						// its animation.
						ttsLabel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.repeat_fade));
					}
				}
			});
		}
	}

	@Override
	public void ttsStopped()
	{
		if (ttsContainer != null && ttsContainer.getVisibility() == View.VISIBLE)
		{
			ttsContainer.post(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentActivity parentActivity = getActivity();
					if (parentActivity != null)
					{
						Animation fadeUp = AnimationUtils.loadAnimation(parentActivity, R.anim.exit_fade);
						fadeUp.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation pAnimation)
							{
							}

							@Override
							public void onAnimationEnd(Animation pAnimation)
							{
								// Setting INVISIBLE, not GONE, at the end of the fade-out is what
								// lets ttsStarted's check match again next time.
								ttsContainer.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation pAnimation)
							{
							}
						});
						ttsContainer.startAnimation(fadeUp);
						ttsLabel.clearAnimation();
					}
				}
			});
		}
	}
}
