/*
 * Drives the home browsing screen: up to three recent videos, a horizontal folder strip, a
 * navigation drawer, and entry points to local, network-share and URL playback. Video and folder
 * data come from the VideoManager singleton. The screen redraws in onResume and whenever a local
 * broadcast reports that fetching finished or a video changed; the receiver is registered in
 * onCreate and unregistered in onDestroy. The refresh menu item shows a loading view while the
 * application's shared refresh-all task is alive, so the indicator is re-synced after the menu is
 * built and after each full redraw.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.synerex.mdplayer.controller.ActivityController;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.controller.VideoMenuManager;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.fragment.LeftMenuFragment;
import com.synerex.mdplayer.utils.AboutUtils;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.DisplayUtils;
import com.synerex.mdplayer.utils.ImageUtil;
import com.synerex.mdplayer.utils.SnackBarUtils;
import com.synerex.mdplayer.utils.Sort;
import com.synerex.mdplayer.utils.StringUtils;
import com.synerex.mdplayer.utils.Toast;
import com.synerex.mdplayer.utils.Utils;
import com.msp.mplayer.gp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends BaseActivity implements View.OnClickListener 
{
	String tag = BrowserActivity.class.getSimpleName();

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	
	Menu optionMenu;
	/**
	 * The same receiver instance is registered for two actions. FETCH_VIDEO_DONE redraws videos,
	 * folders and the refresh indicator, while UPDATE_VIDEO redraws only the three video rows. A
	 * single unregister in onDestroy removes both registrations.
	 */
	BroadcastReceiver receiver = new	BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			//fetch video done. Call updateUI
			if("FETCH_VIDEO_DONE".equals(action))
			{
				updateUI();
			}
			//update video
			else if("UPDATE_VIDEO".equals(action))
			{
				updateVideoUI();
			}			
		}
	};
	
	/**
	 * Message codes understood by handler; DISMISS_NEW_VIDEO_LAYOUT is the only one defined.
	 */
	private class HandlerEvent
	{
		public static final int DISMISS_NEW_VIDEO_LAYOUT = 1;
	}
	/**
	 * Created with the default constructor while the activity is built, so it is bound to the UI
	 * thread's looper. The delayed banner dismissal queued by showNewVideoLayout therefore runs on
	 * the UI thread, where removing views is allowed.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case HandlerEvent.DISMISS_NEW_VIDEO_LAYOUT:
					
					dismissNewVideoLayout();
					break;
			}
			
			super.handleMessage(msg);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		CLog.i(tag, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browser);
		
		//init navigation and toolbar
		initNavigationAndToolbar();
				
		//init ui
		initUI();
		
		// LocalBroadcastManager delivers only broadcasts sent inside this process. Each filter
		// adds a separate registration of the same receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("FETCH_VIDEO_DONE"));		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("UPDATE_VIDEO"));		
	}
	
	@SuppressWarnings("deprecation")
	private void initNavigationAndToolbar()
	{
		// set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);		
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
				
		LeftMenuFragment leftMenuFragment = new LeftMenuFragment();
		// commitAllowingStateLoss lets the add go through even after state has been saved. The
		// class name is used as the tag so onDrawerOpened can find the fragment again.
		getSupportFragmentManager().beginTransaction().add(R.id.left_menu, leftMenuFragment, LeftMenuFragment.class.getName()).commitAllowingStateLoss();
		
		
		// The toggle is subclassed so the drawer fragment refreshes its state view each time the
		// drawer opens. The instanceof check also covers the fragment not being found, because
		// findFragmentByTag then returns null.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close) 
		{
			public void onDrawerOpened(View drawerView) 
			{
				super.onDrawerOpened(drawerView);
				
				Fragment frag = getSupportFragmentManager().findFragmentByTag(LeftMenuFragment.class.getName());
				
				if(frag instanceof LeftMenuFragment)
				{
					((LeftMenuFragment)frag).updateStateView();
				}
			}	
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();
				
		// set fab action
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view)
					{
						showNetworkStreamDialog();
					}
				});
	}
	
	/**
	 * Routes every static clickable view to this activity's onClick and sets up the folder
	 * RecyclerView as a horizontal list. Sizing of the folder area is posted so that it runs on
	 * the UI thread after the current work, once the view is attached.
	 */
	private void initUI()
	{
		// view all
		findViewById(R.id.tv_more).setOnClickListener(this);
		findViewById(R.id.tv_more_folder).setOnClickListener(this);
		
		// folder
		findViewById(R.id.folder_1).setOnClickListener(this);
		findViewById(R.id.folder_2).setOnClickListener(this);
		findViewById(R.id.folder_3).setOnClickListener(this);
		
		// video
		findViewById(R.id.video_1).setOnClickListener(this);
		findViewById(R.id.video_2).setOnClickListener(this);
		findViewById(R.id.video_3).setOnClickListener(this);
		findViewById(R.id.ll_sdcard).setOnClickListener(this);
		findViewById(R.id.ll_smb).setOnClickListener(this);
		findViewById(R.id.ll_upnp).setOnClickListener(this);
		findViewById(R.id.ll_ftp).setOnClickListener(this);
		
		LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		((RecyclerView)findViewById(R.id.rv_folder)).setLayoutManager(linearLayoutManager);
		((RecyclerView)findViewById(R.id.rv_folder)).setHasFixedSize(true);
		((RecyclerView)findViewById(R.id.rv_folder)).setItemAnimator(new DefaultItemAnimator());
		findViewById(R.id.ll_folder).post(new FolderHeightRunnable(this));
	}
	
	/**
	 * Full redraw: video rows first, then the folder strip, then the refresh indicator, which
	 * depends on the refresh task's state at this moment.
	 */
	private void updateUI()
	{
		CLog.i(tag, "updateUI");
		
		//update video
		updateVideoUI();
		
		//update folder
		updateFolderUI();
		
		updateRefreshingAllVideoState();
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu. onCreateOptionsMenu calls this
	 * method itself, so the first sync still happens once the menu exists.
	 */
	private void updateRefreshingAllVideoState()
	{
		if(optionMenu != null)
		{
			if(isRefreshingAllVideo())
			{
				optionMenu.findItem(R.id.menu_browser_refresh).setActionView(R.layout.layout_menu_loading);
			}
			else
			{
				optionMenu.findItem(R.id.menu_browser_refresh).setActionView(null);
			}
		}
	}
	
	/**
	 * A null task counts as finished, so this returns false before any refresh was ever started.
	 * Otherwise the task counts as running only while it is neither cancelled nor complete.
	 */
	private boolean isRefreshingAllVideo()
	{
		boolean bCompleted = false;
		AsyncTask	task = MainApplication.getInstant().taskRefreshAllVideo;
		if(task == null)
		{
			bCompleted = true;
		}
		else if(task.isCancelled() || task.isComplete())
		{
			bCompleted = true;
		}
		
		return !bCompleted;
	}
	AdapterFolder adapterFolder; 
	/**
	 * On the first call the adapter is built around the fetched list itself. Later calls copy the
	 * new contents into the adapter's own list through setListItem, and every call then notifies
	 * the adapter. A null or empty result hides the strip and shows the placeholder. The "view
	 * all" link appears only above three folders: four shows it, three hides it.
	 */
	private void updateFolderUIWithRecyclerView()
	{
		ArrayList<FolderItem> listFolder = VideoManager.getInstant().getAllOfVideoFolder(this);
		
		if(adapterFolder == null)
		{
			adapterFolder = new AdapterFolder(listFolder);
			((RecyclerView)findViewById(R.id.rv_folder)).setAdapter(adapterFolder);
		}
		else
		{
			adapterFolder.setListItem(listFolder);
		}
		adapterFolder.notifyDataSetChanged();
		
		if(listFolder == null || listFolder.isEmpty())
		{
			findViewById(R.id.rv_folder).setVisibility(View.GONE);
			findViewById(R.id.tv_no_folder).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_more_folder).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.rv_folder).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_no_folder).setVisibility(View.GONE);
			
			if(listFolder.size() > 3)
			{
				findViewById(R.id.tv_more_folder).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.tv_more_folder).setVisibility(View.GONE);
			}
		}
	}
	private void updateFolderUI()
	{
		updateFolderUIWithRecyclerView();
	}
	
	/**
	 * Fills the three fixed rows from the head of the history-sorted list and hides unused rows.
	 * For example, two videos fill rows 1 and 2, hide row 3, and hide both the "no video" label
	 * and the "more" link. The "more" link appears only when there are more than three videos.
	 */
	private void updateVideoUI()
	{
		View _vVideo1 = findViewById(R.id.video_1);
		View _vVideo2 = findViewById(R.id.video_2);
		View _vVideo3 = findViewById(R.id.video_3);
		
		ArrayList<VideoItem> listVideo = VideoManager.getInstant().getListVideo();
		
		// A null list leaves the size at 0, which takes the branch that hides all three rows and
		// shows the "no video" label.
		int _size = 0;
		if(listVideo != null)
		{
			_size = listVideo.size();
			
			// Sorting by history happens before the first three items are taken, so the rows show
			// the head of the sorted list.
			Sort.getInstant().sortVideo(listVideo, Sort.BY_HISTORY);
		}
		
		if(_size >= 3)
		{
			updateVideoRow(_vVideo1, listVideo.get(0));
			updateVideoRow(_vVideo2, listVideo.get(1));
			updateVideoRow(_vVideo3, listVideo.get(2));
		}
		else if(_size == 2)
		{
			updateVideoRow(_vVideo1, listVideo.get(0));
			updateVideoRow(_vVideo2, listVideo.get(1));
			_vVideo3.setVisibility(View.GONE);
		}
		else if(_size == 1)
		{
			updateVideoRow(_vVideo1, listVideo.get(0));
			_vVideo2.setVisibility(View.GONE);
			_vVideo3.setVisibility(View.GONE);
		}
		else
		{
			_vVideo1.setVisibility(View.GONE);
			_vVideo2.setVisibility(View.GONE);
			_vVideo3.setVisibility(View.GONE);
		}		
		
		if(_size == 0)
		{
			findViewById(R.id.tv_no_video).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tv_no_video).setVisibility(View.GONE);
		}
		
		if(_size > 3)
		{
			findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.tv_more).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the row visible again, because an earlier redraw with fewer videos may have hidden it.
	 * The item is stored in the row's tag, and onClick reads it back to play that video. A missing
	 * thumbnail path shows the default file icon, and a missing duration shows empty text.
	 */
	private void updateVideoRow(View videoRow, VideoItem item)
	{
		
		
		videoRow.setVisibility(View.VISIBLE);
		videoRow.setTag(item);
		
		if(item.getThumbPath() != null)
		{
			ImageUtil.getInstant().loadImage(item.getThumbPath(), (ImageView)videoRow.findViewById(R.id.iv_thumb), ImageUtil.TYPE_FILE);
		}
		else
		{
			((ImageView)videoRow.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_thumb_file);
		}
		
		String _sTitle = item.getFileName();
		if(_sTitle == null)
		{
			_sTitle = item.getFileName();
		}
		if(_sTitle == null)
		{
			// Falls back to the last segment of the item's path. If that yields null, the next
			// check sets an empty title.
			_sTitle = StringUtils.getLastBitFromUrl(item.getPath().getPath());
		}
		if(_sTitle == null)
		{
			_sTitle = "";
		}
		
		((TextView)videoRow.findViewById(R.id.tv_title)).setText(_sTitle);
		
		if(item.getDuration() != null)
		{
			((TextView)videoRow.findViewById(R.id.tv_duration)).setText(item.getDuration());
		}
		else
		{
			((TextView)videoRow.findViewById(R.id.tv_duration)).setText("");
		}
		
		// The overflow icon also routes to onClick. It carries the same item tag, so showVideoMenu
		// receives a view that identifies which video the menu is for.
		videoRow.findViewById(R.id.iv_more).setOnClickListener(this);
		videoRow.findViewById(R.id.iv_more).setTag(item);
		
		((TextView)videoRow.findViewById(R.id.tv_size)).setText(item.getSize());
		
	}
	
	/**
	 * Switches the refresh item to its loading view at once, then starts the application-wide
	 * refresh task. The indicator is cleared by updateRefreshingAllVideoState once a later redraw
	 * finds the task finished. This relies on optionMenu being set, which holds because it is
	 * reached only from a menu selection.
	 */
	private void refreshAllVideo()
	{
		optionMenu.findItem(R.id.menu_browser_refresh).setActionView(R.layout.layout_menu_loading);
		MainApplication.getInstant().getAllVideoInDiskTask();
		
		SnackBarUtils.show(this, "Refreshing all videos");
	}
	
	/**
	 * Reuses the banner if it is already attached; otherwise it inflates it and anchors it to the
	 * bottom of rl_main. The item is stored as the banner's tag so a click on the banner plays it,
	 * and the close button removes it. The bounce animation is posted so it runs after the view is
	 * attached. Dismissal is queued on handler after 5000 ms. A null item only dismisses the
	 * banner.
	 */
	private void showNewVideoLayout(VideoItem videoItem)
	{
		if(videoItem != null)
		{
			View _view = findViewById(R.id.rl_new_video);
			
			if(_view == null)
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				_view = View.inflate(this, R.layout.layout_new_video, null);
				
				((RelativeLayout)findViewById(R.id.rl_main)).addView(_view, lp);
			}
			
			_view.setTag(videoItem);
			
			ImageUtil.getInstant().loadImage(videoItem.getThumbPath(), (ImageView)_view.findViewById(R.id.iv_thumb), ImageUtil.TYPE_FILE);
			((TextView)_view.findViewById(R.id.tv_title)).setText(videoItem.getFileName());
			((TextView)_view.findViewById(R.id.tv_duration)).setText(videoItem.getDuration());
			
			View.OnClickListener onClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					switch (view.getId()) 
					{
					case R.id.rl_new_video:
						
						ActivityController.getInstant().playVideo(BrowserActivity.this, (VideoItem)view.getTag());
						
						break;
					case R.id.btn_close:
						
						dismissNewVideoLayout();
						
						break;
					}
				}
			};
			
			_view.findViewById(R.id.btn_close).setOnClickListener(onClickListener);
			_view.setOnClickListener(onClickListener);
			
			//show animation
			_view.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Looks the banner up again by id inside the posted runnable, so the animation
					// targets the view that is attached to rl_main.
					YoYo.with(Techniques.BounceInUp).duration(1000).playOn(findViewById(R.id.rl_new_video));
				}
			});
			
			//remove view after 5 seconds
			handler.sendEmptyMessageDelayed(HandlerEvent.DISMISS_NEW_VIDEO_LAYOUT, 5000);
		}
		else
		{
			dismissNewVideoLayout();
		}
	}
	
	/**
	 * Reached from the delayed handler message, from the close button, and from showNewVideoLayout
	 * with a null item, so it can run when no banner is currently attached.
	 */
	private void dismissNewVideoLayout()
	{
		((RelativeLayout)findViewById(R.id.rl_main)).removeView(findViewById(R.id.rl_new_video));
	}
	
	/**
	 * Resets all four thumbnails to transparent and visible, because recycled rows may still hold
	 * a previous folder's images and hidden slots. It then walks the folder's videos and loads
	 * each available thumbnail into the current slot. The slot advances only after a video that
	 * has a thumbnail.
	 */
	private void updateFolderRow(View folderRow, FolderItem item)
	{
		folderRow.setVisibility(View.VISIBLE);
		folderRow.setTag(item);
		
		((ImageView)folderRow.findViewById(R.id.iv_thumb)).setImageResource(android.R.color.transparent);
		((ImageView)folderRow.findViewById(R.id.iv_thumb_2)).setImageResource(android.R.color.transparent);
		((ImageView)folderRow.findViewById(R.id.iv_thumb_3)).setImageResource(android.R.color.transparent);
		((ImageView)folderRow.findViewById(R.id.iv_thumb_4)).setImageResource(android.R.color.transparent);
		
		folderRow.findViewById(R.id.iv_thumb).setVisibility(View.VISIBLE);
		folderRow.findViewById(R.id.iv_thumb_2).setVisibility(View.VISIBLE);
		folderRow.findViewById(R.id.iv_thumb_3).setVisibility(View.VISIBLE);
		folderRow.findViewById(R.id.iv_thumb_4).setVisibility(View.VISIBLE);
		
		folderRow.findViewById(R.id.ll_thumb_2).setVisibility(View.VISIBLE);
		
		List<VideoItem> listVIdeo = VideoManager.getInstant().getVideosInFolder(item);
		if(listVIdeo != null)
		{
			int _size = listVIdeo.size();
			
			ImageView ivCurrent = (ImageView)folderRow.findViewById(R.id.iv_thumb);
		
			for (VideoItem videoItem : listVIdeo) 
			{
				if(videoItem.getThumbPath() != null)
				{
					ImageUtil.getInstant().loadImage(videoItem.getThumbPath(), ivCurrent, ImageUtil.TYPE_FILE);
					
					// There is no case for iv_thumb_4, so once the fourth slot is reached every
					// later thumbnail is loaded into that same slot.
					switch (ivCurrent.getId())
					{
					case R.id.iv_thumb:
						ivCurrent = (ImageView)folderRow.findViewById(R.id.iv_thumb_2);
						break;
					case R.id.iv_thumb_2:
						ivCurrent = (ImageView)folderRow.findViewById(R.id.iv_thumb_3);
						break;
					case R.id.iv_thumb_3:
						ivCurrent = (ImageView)folderRow.findViewById(R.id.iv_thumb_4);
						break;
					}
				}
			}
			
			// Slots are hidden by video count, not thumbnail count. One video hides iv_thumb_2 and
			// ll_thumb_2, two videos hide ll_thumb_2, three hide iv_thumb_4, and four or more keep
			// all slots.
			if(_size == 1)
			{
				folderRow.findViewById(R.id.iv_thumb_2).setVisibility(View.GONE);
				folderRow.findViewById(R.id.ll_thumb_2).setVisibility(View.GONE);
			}
			else if(_size == 2)
			{
				folderRow.findViewById(R.id.ll_thumb_2).setVisibility(View.GONE);
			}
			else if(_size == 3)
			{
				folderRow.findViewById(R.id.iv_thumb_4).setVisibility(View.GONE);
			}
		}
		
		((TextView)folderRow.findViewById(R.id.tv_name)).setText(item.getFolderName());
		((TextView)folderRow.findViewById(R.id.tv_total_video)).setText(item.getTotalVideo() + " Videos");
		
	}
	
	/**
	 * Adapter for the horizontal folder strip. Each row is sized to the height_folder_row
	 * dimension in width and fills the parent's height. The holder is an empty anonymous subclass
	 * because updateFolderRow finds child views through itemView on every bind.
	 */
	private class AdapterFolder extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		ArrayList<FolderItem>	listItem;
		
		public AdapterFolder(ArrayList<FolderItem> listItem) 
		{
			super();
			
			this.listItem = listItem;
		}
		
		/**
		 * Keeps the adapter's existing list object and replaces its contents; if no list exists
		 * yet, a new one is created. A null argument leaves the list empty. The caller must notify
		 * the adapter afterwards, as updateFolderUIWithRecyclerView does.
		 */
		public void setListItem(ArrayList<FolderItem> listItem) 
		{
			if(this.listItem == null) this.listItem = new ArrayList<FolderItem>();
			else this.listItem.clear();
			
			if(listItem != null)
			{
				this.listItem.addAll(listItem);
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) 
		{
			View _vLayout = View.inflate(getApplicationContext(), R.layout.row_folder_horizontal, null);
			_vLayout.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.height_folder_row),ViewGroup.LayoutParams.MATCH_PARENT));
			
			return new RecyclerView.ViewHolder(_vLayout) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) 
		{
			FolderItem item = listItem.get(position);
			updateFolderRow(vh.itemView, item);
			
			// onClickFolder reads the FolderItem from the tag that updateFolderRow has just set on
			// this row.
			vh.itemView.setOnClickListener(onClickFolder);
		}

		@Override
		public int getItemCount() 
		{
			return listItem != null ? listItem.size() : 0;
		}
	}
	/**
	 * One listener shared by every folder row in the adapter. It opens the folder's video list for
	 * the item stored in the clicked row's tag.
	 */
	private View.OnClickListener onClickFolder = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			ActivityController.getInstant().showVideoOfFolder(BrowserActivity.this, (FolderItem)view.getTag());
		}
	};
	/**
	 * Stores the menu so later redraws can toggle the refresh indicator, then syncs it right away
	 * in case a refresh was already running when the menu was built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		CLog.i(tag, "onCreateOptionsMenu");
		
		optionMenu = menu;
				
		getMenuInflater().inflate(R.menu.menu_browser, menu);
		
		updateRefreshingAllVideoState();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		// Activate the navigation drawer toggle
		if (item.getItemId() == R.id.home) 
		{
			return mDrawerToggle.onOptionsItemSelected(item);
		}
	
		// Search opens SearchActivity, and refresh starts a full rescan. Both still fall through
		// to the superclass handler, so its return value is what gets reported.
		switch (item.getItemId()) 
		{
		case R.id.menu_browser_search:
			
			startActivity(new Intent(this, SearchActivity.class));
			
			break;
		
		case R.id.menu_browser_refresh:
			
			refreshAllVideo();
			
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Set to true only when a back press leaves the screen, not when it merely closes the drawer.
	 */
	public boolean bKillApp = false;
	@Override
	public void onBackPressed() 
	{
		// When the drawer is open, back only closes it and does not leave the screen.
		if(mDrawerLayout.isDrawerOpen(Gravity.LEFT | Gravity.START))
		{
			mDrawerLayout.closeDrawer(Gravity.LEFT | Gravity.START);
		}
		else
		{
			bKillApp = true;
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The receiver is unregistered before exitApp runs, so broadcasts are no longer delivered
		// to this activity during teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		
		MainApplication.getInstant().exitApp(this);
		
		super.onDestroy();
	}
	/**
	 * Redraws every time the screen returns to the foreground, so changes made in other screens
	 * show up. The snackbar repeats the refresh notice while the shared task is still running.
	 */
	@Override
	protected void onResume() 
	{
		CLog.i(tag, "onResume");
		
		super.onResume();
		
		updateUI();
		
		if(isRefreshingAllVideo())
		{
			SnackBarUtils.show(this, "Refreshing all videos");
		}
	}

	/**
	 * Single dispatcher keyed by view id for video and folder rows, overflow icons, source tiles
	 * and drawer entries. Rows carry their item in the view tag. Drawer entries also close the
	 * drawer.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) 
	{
		Intent i = null;
		switch (view.getId()) 
		{
		case R.id.iv_more:
			
			VideoMenuManager.getInstant().showVideoMenu(this, view);			
			break;
		case R.id.tv_more:
			startActivity(new Intent(this, VideosActivity.class));
			break;
		case R.id.video_1:
		case R.id.video_2:
		case R.id.video_3:
			ActivityController.getInstant().playVideo(this, (VideoItem)view.getTag());
			break;
		case R.id.tv_more_folder:
			startActivity(new Intent(this, FolderActivity.class));
			break;
		case R.id.folder_1:
		case R.id.folder_2:
		case R.id.folder_3:
			ActivityController.getInstant().showVideoOfFolder(this, (FolderItem)view.getTag());
			break;
		case R.id.ll_sdcard:
			i = new Intent(this,SdcardActivity.class);
			startActivity(i);
			break;
			
		case R.id.ll_smb:
			i = new Intent(this,HostActivity.class);
			startActivity(i);
			break;
		case R.id.tv_open_magnet:
			
			showNetworkStreamDialog();
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			break;
		case R.id.tv_settings:
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			// Posting defers starting SettingActivity to a later turn of the message queue, after
			// closeDrawer has been called.
			mDrawerLayout.post(new Runnable() 
			{
				public void run() 
				{
					startActivity(new Intent(BrowserActivity.this, SettingActivity.class));
				}
			});
			
			break;
		case R.id.tv_buy_code:
			
			ProVersionManager.getInstant().upgradeProVersionByPaypal(this);
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			break;
		case R.id.tv_enter_code:
			
			// Pro users see the notice, but the key dialog below still opens for them.
			if (ProVersionManager.getInstant().bPro) {
				Toast.show(this, "The current version is Pro. You don't"
						+ " need to upgrade again", 1);
			}
			ProVersionManager.getInstant().showUpgradeKeyDialog(this);
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			break;
			
		case R.id.tv_contact_us:
			
			AboutUtils.contactUs(this);
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			break;
		case R.id.tv_more_app:
			
			// When the server configuration has no address for this entry, only a toast is shown.
			if (ServerConfig.item.sMDCMarket != null)
			{
				Utils.openBrowser(this, ServerConfig.item.sMDCMarket);
			}
			else
			{
				Toast.show(this, "No More", 0);
			}
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			break;
		case R.id.tv_share_app:
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			AboutUtils.shareApp(this);
			break;
		case R.id.tv_rate_us:
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			// Uses the server-supplied address when present; otherwise AboutUtils opens the app's
			// store page.
			if (ServerConfig.item.sMarketUrl != null)
			{
				Utils.openBrowser(this, ServerConfig.item.sMarketUrl);
			}
			else
			{
				AboutUtils.openAppOnGooglePlay(this);
			}
			
			break;
			
		case R.id.tv_about:
			
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			mDrawerLayout.post(new Runnable() 
			{
				public void run() 
				{
					startActivity(new Intent(BrowserActivity.this, AboutActivity.class));
				}
			});
			
			break;
		default:
	
			break;
		}
	}
	
	/**
	 * Prefills the last opened URL from default shared preferences, with the cursor at the end,
	 * and shows the keyboard once the view has been laid out. A URL is opened in two ways: with
	 * the positive button, or with an editor action on the field, which also hides the keyboard
	 * and dismisses the dialog.
	 */
	private void showNetworkStreamDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Open URL");
		
		final View _view = View.inflate(this, R.layout.dialog_network_stream, null);
		
		String _sLastUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("7", null);
		if(_sLastUrl != null && _sLastUrl.length() > 0)
		{
			((EditText)_view.findViewById(R.id.et_url)).setText(_sLastUrl);
			((EditText)_view.findViewById(R.id.et_url)).setSelection(_sLastUrl.length());
		}
		
		_view.post(new Runnable() 
		{
			public void run() 
			{
				DisplayUtils.showSoftKeyboard(getApplicationContext(), (EditText)_view.findViewById(R.id.et_url));
			}
		});
		
		builder.setView(_view);
		
		builder.setPositiveButton("Open", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
				String url = ((EditText)_view.findViewById(R.id.et_url)).getText().toString();

				openURL(url);
			}
		});
		
		final Dialog dialog = builder.create();
		dialog.show();
		
		((EditText)_view.findViewById(R.id.et_url)).setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) 
			{
				// IME_NULL covers the Enter key on a hardware keyboard as well as the soft
				// keyboard's action keys.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) 
				{
					String _sQuery = ((EditText)_view.findViewById(R.id.et_url)).getText().toString();
					
					openURL(_sQuery);
					
					DisplayUtils.hideSoftKeyboard(getApplicationContext(), dialog.getCurrentFocus());
					
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
				
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs after the dialog has been dismissed.
				return false;
			}
		});
	}
	
	/**
	 * An empty string shows an error and nothing is saved. A non-empty string is passed to
	 * playVideo with mode 2 and stored under the same preference key that showNetworkStreamDialog
	 * reads to prefill the field. commit writes the preference synchronously.
	 */
	private void openURL(String url)
	{
		if(url.length() > 0)
		{
			ActivityController.getInstant().playVideo(this,url, 2);
		}
		else
		{
			SnackBarUtils.show(this, "URL is invalid");
		}
		
		//save to preference
		if(url.length() > 0)
		{
			PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant()).edit().putString("7", url).commit();
		}
	}
	/**
	 * Runs a background request behind a progress dialog titled "Get URL". The code is appended to
	 * the request address, and the JSON reply is parsed. A String result appears only when
	 * "Result" equals "Success"; it is then played and saved as the last URL, just as openURL
	 * does. Any other outcome produces null, and the completion listener shows the failure
	 * snackbar.
	 */
	private void findUrlByCodeTask(final String code)
	{
		AsyncTask task = new AsyncTask(this);
		task.setRunImmediately(true);
		task.configProcessDialog(0, false, true, false, "Get URL");
		task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() 
		{
			@Override
			public void onComplete(int command, Activity controller, Object result)
			{
				if(result instanceof String)
				{
					ActivityController.getInstant().playVideo(BrowserActivity.this,(String)result, 2);
					
					PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant()).edit().putString("7", (String)result).commit();
				}
				else
				{
					SnackBarUtils.show(BrowserActivity.this, "Failed to get URL");
				}
			}
		});
		
		task.start(null, new AsyncTask.ITask() 
		{
            public Object executeTask(Object param)
            {
            	String s = null;
            	
            	Object temp = ConnectionManager.connectToServer("http://edge.example/livemedia/channel_v2/get_channel_by_code.php?Code=" + code, 30, 30);
            	// An Integer return from connectToServer is treated as a failure; only a
            	// non-Integer reply is cast to String and parsed.
            	if((temp instanceof Integer) == false)
            	{
            		String sJson = (String)temp;
            		
            		if(sJson != null)
            		{
            			try 
            			{
                			JSONObject jObj = new JSONObject(sJson);
                			// getString and getJSONObject throw JSONException when a key is
                			// missing. That exception is caught below and leaves s null, which is
                			// reported as a failure.
                			if(jObj.getString("Result").equals("Success"))
                			{
                				s = jObj.getJSONObject("Channel").getString("URL");
                			}
            			}
            			catch (JSONException e)
            			{
            				e.printStackTrace();
            			}
            		}
            	}

				return s;
            }
        });
	}
}
