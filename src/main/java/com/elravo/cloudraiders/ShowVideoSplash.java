/*
 * Plays a bundled MP4 splash over the SDL activity and removes it again once it ends. The
 * constructor locks the screen to portrait, adds a full-screen overlay with a SurfaceView,
 * registers for surface and tap events and starts a 5-second watchdog. When the surface exists,
 * playVideo creates the player and prepares it asynchronously. Playback starts in whichever of
 * onPrepared and onVideoSizeChanged arrives second. A tap, an error, completion, a failure or the
 * watchdog leads to VideoEnded, which sets ended so later callbacks return early, releases the
 * player, notifies SDLMain and removes the overlay on the UI thread.
 */
package com.elravo.cloudraiders;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ShowVideoSplash implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, 
												MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
												View.OnClickListener  {
	
	/**
	 * Host activity, used for view lookups, the orientation request and posting work to the UI
	 * thread.
	 */
	private final SDLActivity activity;
	
	/**
	 * Set first thing in VideoEnded; each callback checks it so nothing is restarted or laid out
	 * after teardown begins.
	 */
	private boolean ended = false;
	/**
	 * Null until playVideo runs, and set back to null when VideoEnded releases it.
	 */
	public MediaPlayer mp;
	private SurfaceView mView = null;
	private FrameLayout mFrameLayout = null;
	
	/**
	 * The three flags below gate mp.start(): it needs both prepared and sizeKnown, and started
	 * stops a second start.
	 */
	public boolean prepared = false;
	public boolean sizeKnown = false;
	public boolean started = false;
	
	/**
	 * Static, so the watchdog reads the flag set by onInfo. The constructor resets it for
	 * each new splash.
	 */
	private static boolean videoStarted = false;
	
	/**
	 * Root of the inflated overlay, removed from its parent at the end.
	 */
	public View mAddedView = null;
	
	/**
	 * Surface size recorded in surfaceCreated; while either is 0, onPrepared uses the display size
	 * instead.
	 */
	public int mSurfaceWidth = 0;
	public int mSurfaceHeight = 0;
	
	protected int count = 0;
	
	@Override
    public void onClick(View theView)
	{
		// A tap passes true so teardown runs even when the duration is unknown.
		VideoEnded(true);
	}
	
	protected boolean mCalledEnd = false;
	
	public void playVideo() {
		
		// Surface creation can repeat, so this keeps one player per splash and none after the end.
		if(started || ended || mp != null) return;
		
		AssetFileDescriptor afd = null;
		try
		{
			IntLog.d("MP", "playVideo");
			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setOnInfoListener(this);
			mp.setOnPreparedListener(this);
			
			SurfaceView surface = activity.findViewById(R.id.SurfaceView);
			
			AssetManager assetManager = SDLActivity.mSingleton.getAssets();
			// The descriptor points into the APK, so the data source must use its offset and
			// length rather than the whole file.
			afd = assetManager.openFd("LOGO.mp4");
			long startOffset = afd.getStartOffset();
			long fileLength = afd.getLength();
			mp.setDataSource(afd.getFileDescriptor(), startOffset, fileLength);
			// The player keeps its own reference, so the descriptor can be closed once
			// setDataSource returns.
			afd.close();
			
			mp.setDisplay( surface.getHolder() );
			
			// Returns at once; onPrepared arrives later and does the layout and start.
			mp.prepareAsync();
				
			IntLog.d("MP", "preparing async");
			
		}
		catch(Exception e)
		{
			IntLog.d("MP", "Failed play video: " + e.toString());
			// Covers a failure that happens before the close in the try block.
			if(afd != null) try { afd.close(); } catch(Exception e2) {}
			IntLog.d("MP", "Video3");
    		VideoEnded(true);
		}
	}
		
	//Video splash
	public ShowVideoSplash(SDLActivity theActivity) {
		
		// The immersive flags exist only from API 19 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			SDLActivity.mSingleton.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		
		activity = theActivity;
		
		started = false;
		prepared = false;
		sizeKnown = false;
		ended = false;
		// The watchdog reads this static flag, so a value left from an earlier splash would
		// suppress its abort.
		videoStarted = false;
		
		IntLog.d("MP", "ShowVideoSplash");
		
		IntLog.d("SDL", "is tablet2 = "+SDLActivity.mSingleton.getResources().getBoolean(R.bool.isTablet));
			
		//we will play portrait video on both tablets and phones
		boolean portrait = true;
		if(portrait)
			theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
		try
		{
			IntLog.d("MP", "Starting");
			
			mAddedView = LayoutInflater.from(SDLActivity.mSingleton).inflate(R.layout.video_surface, null);

   		    // Added on top of the existing content, so the game's view stays underneath the
   		    // overlay.
   		    activity.addContentView( mAddedView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
   		    
   		    SurfaceView surface = activity.findViewById(R.id.SurfaceView);
   		    mFrameLayout = activity.findViewById(R.id.LinearLayout01);
			mView = surface;
			
			// Push buffers were needed for video on very old Android; later versions set this
			// automatically.
			surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Playback waits for surfaceCreated because the player needs a valid surface to draw
			// into.
			surface.getHolder().addCallback(this);
			
			surface.setOnClickListener(this);
			
			IntLog.d("MP", "Click set");
			
			// Abort the splash if playback has not begun within 5 seconds
			new Thread(new Runnable() {
				// This runs off the UI thread, so the check and VideoEnded are posted to the UI
				// thread, where the player's callbacks run; a tap, error or completion may have
				// ended the splash already.
				public void run() {
					
					// An interruption is ignored, so the check still runs at roughly 5 seconds.
					try { Thread.sleep(5000); } catch(Exception e) {}
					IntLog.d("MP", "Video end timeout");
					activity.runOnUiThread(new Runnable() { public void run() {
						if(!videoStarted && !ended)
						{
							IntLog.d("MP", "Not started, aborting");
							VideoEnded(true);
						}
					} });
				}
			}).start();
			
		}
		catch(Exception e)
		{
			try
			{
				IntLog.d("MP", "Can't play video" + e.toString());
				IntLog.d("MP", "Video1");
	    		VideoEnded(true);			
			}
			catch(Exception e2)
			{
				IntLog.d("MP", "Can't play video" + e2.toString());
				IntLog.d("MP", "Video2");
	    		VideoEnded(true);
			}
		}
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		IntLog.d("MP", "surface changed, w: "+w+" h: "+h);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(ended) return;
		IntLog.d("MP", "surface created");
		// Saved for onPrepared, which sizes the view to the actual surface rather than the
		// display.
		mSurfaceWidth = holder.getSurfaceFrame().width();
		mSurfaceHeight = holder.getSurfaceFrame().height();
		IntLog.d("MP", "surface created, w: "+holder.getSurfaceFrame().width()+" h: "+holder.getSurfaceFrame().height());
		
		playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		IntLog.d("MP", "surface destroyed");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		IntLog.d("MP", "onInfo handling: "+what+" "+extra);
		// Returning true marks the info event as handled.
		boolean result = true;
		
		try
		{
			IntLog.d("MP", "onInfo: "+what+" "+extra);
			IntLog.d("MP", "And video size is: "+mp.getVideoWidth()+"x"+mp.getVideoHeight());
			
			// A nonzero video width is taken as proof that playback has begun, which stops the
			// watchdog from aborting.
			if(mp.getVideoWidth() != 0)
			{
				IntLog.d("MP", "videostarted = true");
				videoStarted = true;
			}
		}
		catch(Exception e)
		{
			result = false;
			IntLog.d("MP", "Failed to handle onInfo(): " + e.toString());
		}

		return result;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		if(ended) return;
		IntLog.d("MP", "onPrepared called");
		IntLog.d("MP", "And video size is: "+mp.getVideoWidth()+"x"+mp.getVideoHeight());
		
		// These display sizes are only a fallback for when surfaceCreated has not recorded a
		// surface size.
		int screenWidth = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
    	int screenHeight = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
    	
    	if(mSurfaceWidth > 0 && mSurfaceHeight > 0)
    	{
    		screenWidth = mSurfaceWidth;
    		screenHeight = mSurfaceHeight;
    	}
    	
    	int videoWidth = mp.getVideoWidth();
    	int videoHeight = mp.getVideoHeight();
    	
    	// The view is scaled to fill the screen and keep the video's aspect. A 1080x1920 screen
    	// gives 0.5625; a square 1080x1080 video gives 1.0 and takes the else branch: width 1920,
    	// height 1920, left margin (1080-1920)/2 = -420, which centres it. If the height is still
    	// 0, the ratio is NaN or infinite, and onVideoSizeChanged repeats the layout.
    	float screenProportion = (float) screenWidth / screenHeight;
    	float videoProportion = (float) videoWidth / videoHeight;
    	ViewGroup.LayoutParams lp = mView.getLayoutParams();
    			
    	// The video is narrower than the screen, so it gets the screen width and extends past the
    	// bottom; no margin is set here.
    	if (videoProportion < screenProportion) {
    		    lp.width = screenWidth;
    		    lp.height = (int) (screenWidth / videoProportion);
    	} else {
    		    lp.width = (int) (videoProportion * screenHeight);
    		    lp.height = screenHeight;
    		    FrameLayout.LayoutParams aParams = (FrameLayout.LayoutParams)mFrameLayout.getLayoutParams();
    		    aParams.setMargins((screenWidth - lp.width)/2, 0, 0, 0); 
    		    mFrameLayout.setLayoutParams(aParams);
    	}
    	    	  
    	mView.setLayoutParams(lp);		
		
		// Set only after the layout, so onVideoSizeChanged calls onPrepared again only once a
		// layout already exists.
		prepared = true;

        if( prepared && sizeKnown && !started)
        {
    		IntLog.d("MP", "Video Started To Play" + mp.getDuration() );

			try
			{
				float volume = 1.0f;
				// A mute setting of 1 plays the video silently; any other value plays it at full
				// volume.
				if ( SDLMain.GetSetting_Int( "MC_music_mute", "MyCountry_mute", 0) == 1 )
				{
					volume = 0.0f;
				}
							
				mp.setVolume( volume, volume );				
				mp.start();
				started = true;
			}
			catch(Exception e)
			{
				IntLog.d("MP", "Failed play video (onPrepared()): " + e.toString());
	    		VideoEnded(true);
			}
        }
		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {

		IntLog.d("MP", "Video Size Changed: "+w+"x"+h);
		
		if(ended) return;
		
		// A zero size means the size is not yet known, so nothing is laid out or started.
		if(w == 0 || h == 0) return;
		
		// onPrepared may have laid the view out before the size was known, so it lays it out again.
		if(prepared) onPrepared(mp);
		// Setting this after the nested onPrepared call keeps that call from starting playback, so
		// the block below starts it.
		sizeKnown = true;
		
        if( prepared && sizeKnown && !started)
        {
    		IntLog.d("MP", "Video Started To Play: " + mp.getDuration());

			try
			{
				float volume = 1.0f;
				if ( SDLMain.GetSetting_Int( "MC_music_mute", "MyCountry_mute", 0) == 1 )
				{
					volume = 0.0f;
				}
							
				mp.setVolume( volume, volume );				
				mp.start();
				started = true;
			}
			catch(Exception e)
			{
				IntLog.d("MP", "Failed play video (onVideoSizeChanged()): " + e.toString());
	    		VideoEnded(true);
			}
        }
	}

    
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
    	if(ended) return false;
    	
		IntLog.d("MP", "Error occured: what: "+what+"   extra: "+extra);
		
    	VideoEnded(true);
		
		// Returning false makes the player call onCompletion, which returns at once because ended
		// is already set.
		return false;
	}
    
    @Override
    public void onCompletion(MediaPlayer player) {
    	if(ended) return;
    	IntLog.d("MP", "Video4, pos: "+player.getCurrentPosition()+"/"+player.getDuration());
    	// Natural completion passes false, so teardown then depends on the player reporting a
    	// positive duration.
    	VideoEnded(false);
    }
    
    public void VideoEnded(boolean theComplete)
    {
    	// Set before the release so that player callbacks fired during teardown return early.
    	ended = true;
    	IntLog.d("MP", "VideoEnded()");
    	
    	int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
    	int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    	
    	// Without a player the default of 10 lets teardown go ahead.
    	int dur = 10;

    	if(mp != null)
	    	try 
    		{
	    		dur = mp.getDuration();
    		}
	    	catch(Exception e)
	    	{
	    		
	    	}
    	
    	// When theComplete is false and the duration is 0 or less, nothing is released or removed,
    	// though ended stays set.
    	if(dur > 0 || theComplete)
    	{
    		mView = null;

			try 
	    	{
	    		IntLog.d("MP", "Released player");
	    	    mp.setOnVideoSizeChangedListener(null);
	    	    if(mp != null) {
	    	    	mp.release();
	    	    }
	    	    mp = null;
	    	} catch (Exception e) {
	    	}
	
			// SDLMain hears of the end before the overlay is removed, because the removal is only
			// posted.
			SDLMain.VideoEnded(); 
	    	
	    	// Views may only be removed on the UI thread.
	    	activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
					try {
						// Set on the UI thread, just before the overlay is detached.
						mCalledEnd = true;
						((ViewGroup)mAddedView.getParent()).removeView(mAddedView);
						
						IntLog.d("MP", "Removed view");
						mAddedView = null;
					} catch(Exception e)
					{
						IntLog.d("MP", "Some exception: "+e.toString());						
					}
	            }
	        });
    	}    	
    }
}
