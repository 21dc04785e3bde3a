/*
 * Hosts a GL surface whose EGL display, context and window surface are created, suspended,
 * restored and destroyed by hand, and forwards key, touch, hover, scroll and accelerometer input
 * to native entry points on SDLActivity and SDLMain. Surface callbacks drive the EGL state:
 * surfaceCreated clears waitForSurfaceCreation and turns the accelerometer on, while
 * surfaceDestroyed turns it off, sets that flag again and calls Suspend, which drops the window
 * surface but keeps the context. Restore then waits for the flag to clear before rebuilding the
 * window surface with the saved eglConfig. initEGL must succeed before flipEGL, Restore's rebuild
 * path or HasContext do any EGL work, and all of them share the mEGLDisplay, mEGLSurface and
 * mEGLContext fields. surfaceChanged maps the Android pixel format to an SDL format code and
 * reports the new size.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The constructor registers this instance as the listener for its own holder, keys, touches,
 * generic motion and hover, and enableSensor registers it for sensors, so one object receives
 * every input path and surface callback.
 */
class SDLSurface extends GLSurfaceView 
implements SurfaceHolder.Callback, 
			View.OnKeyListener, View.OnTouchListener,
        View.OnGenericMotionListener, 
        SensorEventListener, 
        android.view.View.OnHoverListener
{

	/**
	 * Static and starting true; onWindowFocusChanged overwrites it on every focus change, so it
	 * can be read without holding an instance.
	 */
	public static boolean mHasFocusNow = true;

	//EGL objects
	public EGLContext	mEGLContext;
	/**
	 * Together with mEGLContext and mEGLDisplay, set only when initEGL fully succeeds; Suspend and
	 * Restore null and replace only this surface, while destroyEGL clears all three.
	 */
	public EGLSurface	mEGLSurface;
	public EGLDisplay 	mEGLDisplay;
	/**
	 * Set by the constructor and surfaceDestroyed, cleared by surfaceCreated; volatile so the
	 * polling loop in Restore sees the write made by surfaceCreated.
	 */
	private volatile boolean waitForSurfaceCreation = false;
	/**
	 * surfaceCreated waits, for at most two seconds, while this is false; destroyEGL sets it back
	 * to true at its end.
	 */
	private boolean canContinueFromSurfaceDestroyed = true;
	/**
	 * Picked by initEGL's scoring loop and reused by Restore for every new window surface; null
	 * until initEGL has chosen one.
	 */
	protected EGLConfig eglConfig = null;
	
	
	/**
	 * Target bit sizes for initEGL's scoring: a config with 8-bit RGBA, 24-bit depth and no
	 * stencil scores a perfect 0.
	 */
	protected int redSize = 8;
	protected int greenSize = 8;
	protected int blueSize = 8;
	protected int alphaSize = 8;
	protected int stencilSize = 0;
	protected int depthSize = 24;
	/**
	 * Stays -1 until initEGL runs; Restore re-runs initEGL only when this is above 0.
	 */
	public int mGLVersion;
	/**
	 * True for the duration of initEGL and reset on each of its return paths, so Restore never
	 * starts a second initialisation meanwhile.
	 */
	public boolean mIsIniting;
		
	// Startup    
	public SDLSurface(Context context) {
		super(context);
		waitForSurfaceCreation = true;
		mGLVersion = -1;
		mIsIniting = false;
		IntLog.v("SDL", "SDLSurface()");

		// Without this registration surfaceCreated, surfaceChanged and surfaceDestroyed below
		// would never be called.
		getHolder().addCallback(this); 
	    
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this); 
		setOnTouchListener(this);
        setOnGenericMotionListener(this);
        setOnHoverListener(this);

        // GLSurfaceView needs a renderer set once before use; the EGL objects used for drawing are
        // handled by initEGL, Suspend, Restore and flipEGL in this class.
        renderer = new StubRenderer();
        setRenderer(renderer);
		
        // SYSTEM_UI_FLAG_LOW_PROFILE exists only from API 11, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE); 
        
		 ViewTreeObserver vto = getViewTreeObserver();

		 // Runs on every layout pass, for example when the visible window area shrinks; a visible
		 // frame of (0,63)-(1080,1920) is sent as left 0, top 0, right 1080, height 1857, since
		 // top is always passed as 0 and the height is bottom minus top.
		 vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		     @Override
		     public void onGlobalLayout() {

		    	Rect r = new Rect();
		    	
		    	// Get Size
		    	SDLSurface.this.getWindowVisibleDisplayFrame(r);
		    	
		    	// Nothing is sent until SDLMain.mainInit is set.
		    	if(SDLMain.mainInit)
		    		SDLMain.mcSetUnobscuredRect(r.left, 0, r.right, r.bottom-r.top);
		     }	
		 	});
	
		 // Kept in a static field so enableSensor can register and unregister against it.
		 mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);	  
		
	    }

	// Called when we have a valid drawing surface
	public void surfaceCreated(SurfaceHolder holder) {
		IntLog.v("SDL", "surfaceCreated()");
		
		   // Paired with the unregister call in surfaceDestroyed, so accelerometer events only
		   // arrive while a surface exists.
		   enableSensor(Sensor.TYPE_ACCELEROMETER, true);

		    //Previous context may still be in destruction - wait for it
		    IntLog.v("SDL","surfaceCreated() will wait for destruction of previous context");
		    // Sleeps in 100 ms steps, so the loop runs at most 20 times; an interrupt is swallowed
		    // and the loop keeps waiting, and after 2000 ms it proceeds even if the flag is still
		    // false.
		    int time = 0;
		    // waits until surfaceDestroyed has finished, at most 2 seconds
		    while (!canContinueFromSurfaceDestroyed && time < 2000) {
		        try {
		            Thread.sleep(100);
		            time += 100;
		        } catch (InterruptedException e) {
		        }
		    }
		    IntLog.v("SDL", "surfaceCreated() finished");
		    // Clearing this releases the polling loop in Restore, which may now create a window
		    // surface for the new holder.
		    waitForSurfaceCreation = false;
		    SDLMain.mSurfaceCreated = true;
		    // setPreserveEGLContextOnPause exists only from API 11.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    	setPreserveEGLContextOnPause(true);
		    
	}

	// Called when we lose the surface
	public void surfaceDestroyed(SurfaceHolder holder) {
			IntLog.v("SDL", "surfaceDestroyed()");
			enableSensor(Sensor.TYPE_ACCELEROMETER, false);
		    canContinueFromSurfaceDestroyed = false;

		    IntLog.v("SDL", "surfaceDestroyed() waits for destroyGL");

		    IntLog.v("SDL", "surfaceDestroyed() finished");

		    canContinueFromSurfaceDestroyed = true;
		    // Makes the next Restore wait until surfaceCreated runs again before creating a window
		    // surface.
		    waitForSurfaceCreation = true;
		    // Suspend unbinds the context and destroys only the window surface, keeping display
		    // and context for Restore.
		    Suspend();
		}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) { 
		IntLog.d("snd", "onWindowFocusChanged! "+hasWindowFocus);
		
		mHasFocusNow = hasWindowFocus;
		
		// The screen event is sent only when focus is gained; losing focus only updates
		// mHasFocusNow.
		if(hasWindowFocus)
			SDLMain.mcScreenEvent(1);
		
		// The immersive-sticky and layout flags exist only from API 19, which the inner check
		// enforces.
		if(hasWindowFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		            SDLActivity.mSingleton.getWindow().getDecorView()
		                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                    		| View.SYSTEM_UI_FLAG_FULLSCREEN
		                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                             | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		        
		
		// Runs on every focus change, whether focus was gained or lost.
		Ringer.CheckSound(SDLActivity.mSingleton);
		
	} 
	
	// Called when the surface is resized
	public void surfaceChanged(SurfaceHolder holder,
	                           int format, int width, int height) {
		IntLog.v("SDL", "surfaceChanged()");
		// Alpha-only, luminance and unknown Android formats fall through to this default.
		int sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		    // These three formats are only logged and keep the default code.
		    case PixelFormat.A_8:
		    	IntLog.v("SDL", "pixel format A_8");
		        break;
		    case PixelFormat.LA_88:
		    	IntLog.v("SDL", "pixel format LA_88");
		        break;
		    case PixelFormat.L_8:
		    	IntLog.v("SDL", "pixel format L_8");
		        break;
		    case PixelFormat.RGBA_4444:
		    	IntLog.v("SDL", "pixel format RGBA_4444");
		        sdlFormat = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
		        break;
		    case PixelFormat.RGBA_5551:
		    	IntLog.v("SDL", "pixel format RGBA_5551");
		        sdlFormat = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
		        break;
		    case PixelFormat.RGBA_8888:
		    	IntLog.v("SDL", "pixel format RGBA_8888");
		        sdlFormat = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
		        break;
		    case PixelFormat.RGBX_8888:
		    	IntLog.v("SDL", "pixel format RGBX_8888");
		        sdlFormat = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
		        break;
		    case PixelFormat.RGB_332:
		    	IntLog.v("SDL", "pixel format RGB_332");
		        sdlFormat = 0x84110801; // SDL_PIXELFORMAT_RGB332
		        break;
		    case PixelFormat.RGB_565:
		    	IntLog.v("SDL", "pixel format RGB_565");
		        sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565
		        break;
		    case PixelFormat.RGB_888:
		    	IntLog.v("SDL", "pixel format RGB_888");
		        // Not sure this is right, maybe SDL_PIXELFORMAT_RGB24 instead?
		        sdlFormat = 0x86161804; // SDL_PIXELFORMAT_RGB888
		        break;
		    default:  
		        IntLog.v("SDL", "pixel format unknown " + format);
		        break;
		}
		// Called in this order: native resize with the chosen format code, then mcResize with the
		// same size, then mcPauseEvent(0).
		SDLActivity.onNativeResize(width, height, sdlFormat);
		SDLMain.mcResize(width, height);
		SDLMain.mcPauseEvent(0);
	}


    /**
     * Empty because frames reach the screen through eglSwapBuffers in flipEGL, not through the
     * view's canvas.
     */
    @Override public void onDraw(Canvas canvas) {}    


    /**
     * Sets up display, config, context and window surface, makes them current and stores them; it
     * returns false with the fields untouched if the surface or makeCurrent step fails or anything
     * throws. minorVersion is only logged.
     */
    public boolean initEGL(int majorVersion, int minorVersion)
    {
        IntLog.v("SDL","initEGL() waits for createSurface");
        mIsIniting = true;
        // Stored before any EGL call, so Restore can retry initialisation with this version even
        // if this attempt fails.
        mGLVersion = majorVersion;
        IntLog.v("SDL","initEGL() wait finished");

        
        IntLog.v("SDL", "Starting up OpenGL ES " + majorVersion + "." + minorVersion);
        
        try
        {   	
	            EGL10 egl = (EGL10)EGLContext.getEGL();

	            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	
	            int[] version = new int[2];
	            // version receives the EGL major and minor numbers from the driver.
	            egl.eglInitialize(dpy, version);
	            
	            // Major version 2 selects the ES2 bit, 1 the ES bit; any other value leaves
	            // renderableType at 0.
	            int EGL_OPENGL_ES_BIT = 0x0001;
	            int EGL_OPENGL_ES2_BIT = 0x0004;

	            int renderableType = 0;
	            if (majorVersion == 2) {
	                IntLog.v("SDL","EGL_OPENGL_ES2_BIT");
	                renderableType = EGL_OPENGL_ES2_BIT;
	            }
	            else if (majorVersion == 1)
	            {
	            	renderableType = EGL_OPENGL_ES_BIT;
	            }
	            
	            // Attribute/value pairs ended by EGL_NONE; (length - 1) >> 1 gives 2 pairs for the
	            // loops below.
	            int[] configSpec = {
	                EGL10.EGL_DEPTH_SIZE,   16,
	                EGL10.EGL_RENDERABLE_TYPE, renderableType,
 	                EGL10.EGL_NONE 
	            };

   	             // At most 20 matching configs are fetched; num_configs receives how many were
   	             // actually returned.
   	             EGLConfig[]	configs = new EGLConfig[20];
   	             int[] num_configs = new int[1];

   	             egl.eglChooseConfig(dpy, configSpec, configs, configs.length, num_configs);
   	             System.out.println("eglChooseConfig err: " + egl.eglGetError());
	            int configSearchNum = num_configs[0];
	            
                // Any score below 1 << 24 can win; on equal scores the earlier config is kept,
                // because the comparison is strict.
                int bestScore = 1 << 24;
                int[] value = new int[1];
                
                // pick the matching config closest to the wanted RGBA, depth and stencil sizes
                for (int i = 0; i < configSearchNum; ++i)
                {
                	int j;
                	boolean cont = true;

                	// A config passes only if every bit of each requested value is set in its
                	// attribute: depth 24 (binary 11000) & 16 gives 16 and passes, while depth 8
                	// gives 0 and the config is skipped.
                	for( j = 0; j < (configSpec.length-1)>>1; j++ )
                	{
                		egl.eglGetConfigAttrib(dpy, configs[i], configSpec[j*2], value);
                			if( (value[0] & configSpec[j*2+1]) != configSpec[j*2+1] )
                				{ cont = false; break; }    	
                	}
                	if(!cont)
                		continue;
                	
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_RED_SIZE, value);
                	int R = value[0];
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_GREEN_SIZE, value);
                	int G = value[0];
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_BLUE_SIZE, value);
                	int B = value[0];
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_ALPHA_SIZE, value);
                	int A = value[0];
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_DEPTH_SIZE, value);
                	int D = value[0];
                	egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_STENCIL_SIZE, value);
                	int S = value[0];
                	System.out.println(">>> EGL Config ["+i+"] R"+R+"G"+G+"B"+B+"A"+A+" D"+D+"S"+S);
						// Colour distance is shifted into the high bits, depth into the middle and
						// stencil into the low bits, so colour decides first: R5G6B5A0 D16 S0
						// scores (3+2+3+8)<<16 + 8<<8 + 0 = 1050624, while R8G8B8A8 D16 S8 scores
						// 0 + 2048 + 8 = 2056 and wins.
						int currentScore = 	Math.abs(R-redSize) + 
                								Math.abs(G-greenSize) + 
                								Math.abs(B-blueSize) + 
                								Math.abs(A-alphaSize);
                		currentScore = currentScore << 16;
                		currentScore +=   Math.abs(D-depthSize) << 8 ;
                		currentScore += Math.abs(S-stencilSize);
                	if(currentScore < bestScore)
                	{
	                        bestScore = currentScore;
	                        eglConfig = configs[i];
	                        System.out.println("--------------------------");
	                        System.out.println("New config chosen: "+i);
	                        // Only logs which requested attributes the new best config meets or
	                        // exceeds; it does not affect the choice.
	                        for( j = 0; j < (configSpec.length-1)>>1; j++ )
	                        {
	                        	egl.eglGetConfigAttrib(dpy, configs[i], configSpec[j*2], value);
	                		if((value[0] >= configSpec[j*2+1]) )
	                                 {
	                                    System.out.println("setting "+j+", matches: "+value[0]);
	                                }
	                        }
                	}
                }
	            
	            // The client-version attribute asks for a context of majorVersion; the constant is
	            // declared at the end of the class.
	            EGLContext ctx = egl.eglCreateContext(dpy, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {
		            	EGL_CONTEXT_CLIENT_VERSION, majorVersion,
	                EGL10.EGL_NONE 
	            });
	            
		            System.out.println("eglCreateContext: " + egl.eglGetError());  
	            
	            // The window surface is created on this view with the chosen eglConfig.
	            EGLSurface surface = egl.eglCreateWindowSurface(dpy, eglConfig, this, null);
	
	
	            // On failure the new context is destroyed so nothing leaks, and the stored fields
	            // keep their earlier values.
	            if (surface == EGL10.EGL_NO_SURFACE) {
	            	System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
	                IntLog.e("SDL", "Couldn't create surface");
	                egl.eglDestroyContext(dpy, ctx);
	                mIsIniting = false;
	                return false;
	            }
	
	            // If binding fails, both the new surface and the new context are destroyed before
	            // returning false.
	            if (!egl.eglMakeCurrent(dpy, surface, surface, ctx)) {
	            	System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
	                IntLog.e("SDL", "Couldn't make context current");
	                egl.eglDestroySurface(dpy, surface);
	                egl.eglDestroyContext(dpy, ctx);
	                mIsIniting = false;
	                return false;
	            }
	
	            // The fields are assigned only after every step above has succeeded.
	            mEGLDisplay = dpy;
	            mEGLSurface = surface;
	            mEGLContext = ctx;
        }
	        catch(Exception e)
	        {
	        	// Any exception is logged frame by frame, mIsIniting is reset and false is
	        	// returned.
	        	IntLog.v("SDL", ""+e);
	        	StackTraceElement[] stackTrace = e.getStackTrace();
	        	for( StackTraceElement element : stackTrace )
	        		IntLog.v("SDL", element.toString());
	        	mIsIniting = false;
	        	return false;
	        }

	        mIsIniting = false;
	        return true;
    }

    /**
     * Unbinds the current context, then destroys the surface, then the context, in that order;
     * each EGL failure returns early with the fields still set and without reaching the flag
     * update at the end, while a caught exception does reach it.
     */
    public void destroyEGL()
    {   	
    	
        IntLog.v("SDL", "destroyEGL()");
        if (mEGLContext == null)
        {
            IntLog.v("SDL", "destroyEGL() Context already destroyed");
            return;
        }
        
        try
        {
	        EGL10 egl = (EGL10)EGLContext.getEGL();
	        
	        //Disable current context before destroying surface and context
	        if(mEGLSurface != null)
	        {
		        IntLog.v("SDL", "Disabling current context");
		        if (!egl.eglMakeCurrent(mEGLDisplay, 
		        						EGL10.EGL_NO_SURFACE, 
		        						EGL10.EGL_NO_SURFACE, 
		        						EGL10.EGL_NO_CONTEXT)
		        	) 
		        {	        	
		        System.out.println("eglMakeCurrent: " + egl.eglGetError());
		        IntLog.e("SDL", "Couldn't disable current context");
		        
		        return;
		        }
		        IntLog.v("SDL", "Destroying surface");
		        if (!egl.eglDestroySurface(mEGLDisplay, mEGLSurface)) {
		        	System.out.println("eglDestroySurface: " + egl.eglGetError());
		            IntLog.e("SDL", "Couldn't destroy surface");
		            return;
		        }
	        }
	        // Nulled even when no surface existed, so flipEGL and HasContext treat the surface as
	        // gone.
	        mEGLSurface = null;
	        IntLog.v("SDL", "Destroying context");
	        if (!egl.eglDestroyContext(mEGLDisplay, mEGLContext)) {
	        	System.out.println("eglDestroyContext: " + egl.eglGetError());
	            IntLog.e("SDL", "Couldn't destroy context");
	            return;
	        }
	        mEGLContext = null;
	        mEGLDisplay = null;
	    }
        catch(Exception e)
        { 
        	IntLog.v("SDL", "destroyEGL() failed with:");
        	e.printStackTrace();
        }
        
        // Lets a waiting surfaceCreated continue.
        canContinueFromSurfaceDestroyed = true;
    }
    
    //Swaps EGL buffers; does nothing if the context or the surface is absent
    public void flipEGL() { 
    	
        //If we have lost the context simply return - rendering thread (SDLMain) should handle this.
        if (mEGLContext == null)                             
        {
            IntLog.v("SDL", "flipEGL() Context has not been created yet");
            return;
        }
        if(mEGLSurface == null)
        {
            IntLog.v("SDL", "flipEGL() Surface is suspended");
            return;
        }
        
         // An exception from the swap is logged with its stack and otherwise ignored.
         try {
            EGL10 egl = (EGL10)EGLContext.getEGL();
              
            if( !egl.eglSwapBuffers(mEGLDisplay, mEGLSurface) )
            {
            	int errorCode = egl.eglGetError(); 
            	IntLog.v("SDL", "flipEGL() eglSwapBuffers failed: " + errorCode);
            	 // Only EGL_BAD_SURFACE triggers the render suspend followed by the render
            	 // restore; other swap errors are just logged.
            	 if( errorCode == EGL10.EGL_BAD_SURFACE)
            	 {
       				IntLog.v("SDL", "flipEGL() Bad Surface, scheduled context reset");
        			SDLMain.mcRenderSuspend();
        			SDLMain.mcRenderRestore();
            	 }
            	
            }
         }
         catch(Exception e)
         { 
        	 IntLog.v("SDL", "flipEGL(): "+ e);
         	 StackTraceElement[] stackTrace = e.getStackTrace();
         	 for( StackTraceElement element : stackTrace )
         		IntLog.v("SDL", element.toString());
         }
         
    }
    
    
    

    
    @Override
    public boolean onKey(View  v, int keyCode, KeyEvent event) 
	{
		// A back key coming from a mouse is consumed without being forwarded
		if(event.getSource()==InputDevice.SOURCE_MOUSE && keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Consumed so no key event reaches the native side for this case.
			return true;
		}
		
		// Down and up events are forwarded and consumed; any other action returns false so the
		// system handles it.
		boolean retval = true;
		
		if(event.getAction() == KeyEvent.ACTION_DOWN)
			SDLActivity.onNativeKeyDown(keyCode);
		else if(event.getAction() == KeyEvent.ACTION_UP)
			SDLActivity.onNativeKeyUp(keyCode);
		else
			retval = false;
		return retval;
	}
    
    
    @Override
	public boolean onHover(View v, MotionEvent event) {

	     int action = event.getAction();
	     // The mask strips the pointer-index bits, leaving only the action kind.
	     int actionCode = action & MotionEvent.ACTION_MASK;
	     
	     for(int i = 0; i < event.getPointerCount(); i++)
	     {
	     	float x = event.getX(i);
	     	float y = event.getY(i);
	     	float p = event.getPressure(i);
	     
	     	int pid = event.getPointerId(i);
	         
	     // Each pointer is forwarded with the same hover action constant; other actions are
	     // ignored, yet the event is always reported as handled.
	     if(actionCode == MotionEvent.ACTION_HOVER_ENTER)
		   SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_ENTER, x, y, p, pid);
	     
	     if(actionCode == MotionEvent.ACTION_HOVER_EXIT)
	   	   SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_EXIT, x, y, p, pid);
	     
	     if(actionCode == MotionEvent.ACTION_HOVER_MOVE)
	  	   SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_MOVE, x, y, p, pid);
	     
	     } 
		return true;
	}
    
	/* Presses with the secondary button are forwarded as button 3 touches */
    @Override
	public boolean onTouchEvent(MotionEvent event) {

	     int action = event.getAction();
	     int actionCode = action & MotionEvent.ACTION_MASK;


         // Exact equality, so this branch runs only when the secondary button is the sole button
         // pressed; down is sent as 0 and up as 1, both with button 3.
         if(event.getButtonState() == MotionEvent.BUTTON_SECONDARY)
         {
        	 float x = event.getX();
		     float y = event.getY();
		     float p = event.getPressure();
		     int pid = event.getPointerId(0);

		     if(actionCode == MotionEvent.ACTION_DOWN) {
		   	   SDLActivity.onNativeTouch(0, x, y, p, pid, 3);
		     }
		     else if(actionCode == MotionEvent.ACTION_UP) {
		    	   SDLActivity.onNativeTouch(1, x, y, p, pid, 3);
		     }
         } else
        	 return true; // Android touch events are handled in onTouch()
       
        return true;
    }
    

 @Override
 public boolean onGenericMotion(View v, MotionEvent event) {
     int action = event.getAction();
     int actionCode = action & MotionEvent.ACTION_MASK;

     for (int i = 0; i < event.getPointerCount(); i++) {
         float x = event.getX(i);
         float y = event.getY(i);
         float p = event.getPressure(i);
         int pid = event.getPointerId(i);
         
         // For scroll events the scroll axes replace the pointer coordinates before forwarding;
         // all other generic motion is dropped but still consumed.
         if (actionCode == MotionEvent.ACTION_SCROLL) {
         	x = event.getAxisValue(MotionEvent.AXIS_HSCROLL, i);
         	y = event.getAxisValue(MotionEvent.AXIS_VSCROLL, i);
            SDLMain.mcNativeTouch(actionCode, x, y, p, pid);
         }
     }

	// This covers a scroll event with no pointers, sent as pointer 0 with zero pressure.
	if (event.getPointerCount() == 0 && actionCode == MotionEvent.ACTION_SCROLL) {
		float x = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
		float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
		SDLMain.mcNativeTouch(actionCode, x, y, 0.0f, 0);
	}

     return true;
 }

    @Override
	public boolean onTouch(View v, MotionEvent event) { 

	      int action = event.getAction();
	      int actionCode = action & MotionEvent.ACTION_MASK;
	      // For pointer down and up, the bits under ACTION_POINTER_ID_MASK give the index of the
	      // pointer that changed, which is compared with the loop index i below.
	      int id = 0;

	      if( actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP )
	    	  id = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	      
	     // Example: with two fingers down and the second lifted, id is 1, so pointer 1 is sent as
	     // 1 (up) and pointer 0 as 2 (move).
	     for(int i = 0; i < event.getPointerCount(); i++)
	     {
	     	float x = event.getX(i);
	     	float y = event.getY(i);
	     	float p = event.getPressure(i);
	     	
	     	int pid = event.getPointerId(i);
	         
	      // the pointer that went down or up reports 0/1, the others report a move
	      if( actionCode == MotionEvent.ACTION_POINTER_DOWN && id == i )
	      {  SDLActivity.onNativeTouch(0, x, y, p, pid, 1);
	         SDLMain.mcNativeTouch(0, x, y, p, pid);
	      }
	      else if( actionCode == MotionEvent.ACTION_POINTER_UP && id == i )
		  {  SDLActivity.onNativeTouch(1, x, y, p, pid, 1); 
		     SDLMain.mcNativeTouch(1, x, y, p, pid);
		  }
	
	      else if( actionCode == MotionEvent.ACTION_POINTER_DOWN && id != i )
	      {  SDLActivity.onNativeTouch(2, x, y, p, pid, 1);
	      		SDLMain.mcNativeTouch(2, x, y, p, pid);
	      } else if( actionCode == MotionEvent.ACTION_POINTER_UP && id != i )
	    	{
	    	  SDLActivity.onNativeTouch(2, x, y, p, pid, 1);
	    	  SDLMain.mcNativeTouch(2, x, y, p, pid);
	      } else if( actionCode == MotionEvent.ACTION_DOWN && event.getButtonState() == MotionEvent.BUTTON_SECONDARY )       // secondary button
	           SDLActivity.onNativeTouch(0, x, y, p, pid, 3);
	      else if( actionCode == MotionEvent.ACTION_UP && event.getButtonState() == MotionEvent.BUTTON_SECONDARY )
	                SDLActivity.onNativeTouch(1, x, y, p, pid, 3); 
	      else
	      		{  SDLActivity.onNativeTouch(actionCode, x, y, p, pid, 1);
	      			SDLMain.mcNativeTouch(actionCode, x, y, p, pid);
	      		}
	     } 
		return true;
	}

     public void enableSensor(int sensortype, boolean enabled) {
          // TODO: This uses getDefaultSensor - what if we have >1 accels?
          if (enabled) {
             // Game rate delivery; enabling and disabling both use the default sensor of the given
             // type.
             mSensorManager.registerListener(this, 
                            mSensorManager.getDefaultSensor(sensortype), 
                            SensorManager.SENSOR_DELAY_GAME, null);
          } else {
                    mSensorManager.unregisterListener(this, 
                                    mSensorManager.getDefaultSensor(sensortype));
          }      
     }


     	public void onAccuracyChanged(Sensor sensor, int accuracy) {
     		
     	}

     	public void onSensorChanged(SensorEvent event) {
          // Only accelerometer readings are forwarded, as x, y and z in order.
          if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
               SDLActivity.onNativeAccel(event.values[0],
                                              event.values[1],
                                              event.values[2]);
          }                  	
     		
     	}
     
             /**
              * Static, so the manager from the most recently constructed view is the one used.
              */
             private static SensorManager mSensorManager;
             private StubRenderer renderer;

 	/**
 	 * Drops the window surface but keeps display and context so Restore can attach a new surface.
 	 */
 	public void Suspend() {
 		IntLog.v("SDL", "Suspending context");
        EGL10 egl = (EGL10)EGLContext.getEGL();


        IntLog.v("SDL", "Disabling current context");
        // With no display the unbind is skipped; if unbinding fails the method returns and the
        // surface is kept.
        if (mEGLDisplay != null && 
        	!egl.eglMakeCurrent(mEGLDisplay, 
	        						EGL10.EGL_NO_SURFACE, 
	        						EGL10.EGL_NO_SURFACE, 
	        						EGL10.EGL_NO_CONTEXT)
	        	) 
	        {	        	
	       System.out.println("eglMakeCurrent: " + egl.eglGetError());
	       IntLog.e("SDL", "Couldn't disable current context");
	            
	       return;
	        }
	    if(mEGLSurface != null)
         { 
	        	IntLog.v("SDL", "Destroying surface");
		        if (!egl.eglDestroySurface(mEGLDisplay, mEGLSurface)) {
		        	System.out.println("eglDestroySurface: " + egl.eglGetError());
		            IntLog.e("SDL", "Couldn't destroy surface");
		            return;
		        }
        }
        // Reached only when unbinding and destroying succeeded or nothing needed doing; the flag
        // call below is skipped on those failures.
        mEGLSurface = null;
        
        SDLMain.mcSetFlags(1432, 2);
        
        IntLog.v("SDL", "Suspended context");
 	}

 	public void Restore() {

 		if (mEGLDisplay != null && mEGLContext != null)
 		{
 			IntLog.v("SDL", "Trying to restore context");
 	        // Polls every 250 ms with no time limit until surfaceCreated clears the flag;
 	        // exceptions from sleep are ignored.
 	        while(waitForSurfaceCreation)
 	        	try {
 					Thread.sleep(250);
 		            IntLog.e("SDL", "Still waiting for waitForSurfaceCreation");
 				} catch (Exception e) {}
		    
 	        EGL10 egl = (EGL10)EGLContext.getEGL();
 	        
		    // The config saved by initEGL is reused so the new surface matches the existing
		    // context.
		    EGLSurface surface = egl.eglCreateWindowSurface(mEGLDisplay, eglConfig, this, null);
						            
		    if (surface == EGL10.EGL_NO_SURFACE) 
		    {
	        	int error = egl.eglGetError();
		    	System.out.println("eglCreateWindowSurface: " + error);
		        IntLog.e("SDL", "Couldn't create surface");
		        // Only EGL_BAD_ALLOC gets one retry, after Suspend unbinds and destroys any old
		        // surface; any other error leads straight to the return below.
		        if(error == EGL10.EGL_BAD_ALLOC)
		        {
		        	Suspend();
		        	IntLog.e("SDL", "Try to sleep");
		            IntLog.e("SDL", "eglCreateWindowSurface recreate");
		            surface = egl.eglCreateWindowSurface(mEGLDisplay, eglConfig, this, null);
		        }
		        	
		        if(surface == EGL10.EGL_NO_SURFACE)
		        {
		        	System.out.println("eglCreateWindowSurface: retry: " + egl.eglGetError());
		        	return;
		        }
		        else
		            mEGLSurface = surface;
		    }
		    else
		    {
		    	mEGLSurface = surface;
		    }
 		// HasContext makes the stored context current on the new surface; on failure rendering is
 		// suspended and restored, otherwise only resumption flags are set.
 		if( !HasContext() )
		{
	       // Context could not be made current - restart rendering
			SDLMain.mcSetFlags(1432, 3);
			SDLMain.mcRenderSuspend();
			SDLMain.mcRenderRestore();
		}
		else
		{
	       // Otherwise just ask for resuming
    		SDLMain.mcSetFlags(1432, 3);
	       SDLMain.mcSetFlags(701, 1);
		}
 	}
 		else
 		{
 			IntLog.v("SDL", "Can't restore - no display and/or context: "+mEGLDisplay+" / "+ mEGLContext);
 			// Without a display or context, initialisation is repeated only if a version is known
 			// and no initEGL is running.
 			if(mGLVersion > 0 && !mIsIniting )
 			{ 
 		       // No context yet - initialise EGL and restart rendering
 				initEGL( mGLVersion, mGLVersion );
 		       SDLMain.mcSetFlags(1432, 3);
 		       SDLMain.mcRenderSuspend();
 		       SDLMain.mcRenderRestore();
 		       SDLMain.mcSetFlags(701, 1);
 			}
 		}
	}
			
 	// Makes the stored context current and reports whether that succeeded
 	 public boolean HasContext() {
	    	// Needs display, surface and context all non-null; true only when eglMakeCurrent
	    	// succeeds, and an exception yields false.
	    	boolean connected = false;
	        try {
	        	if ( mEGLDisplay != null && mEGLSurface != null && mEGLContext != null)
	        	{
			        EGL10 egl = (EGL10)EGLContext.getEGL();
		        	if ( !egl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext) )
		        	{
		        		IntLog.e("SDL", "Couldn't make context current: eglMakecurrent");
		        	}
		        	else
		        	{
			        	IntLog.v("SDL", "Made context current:"+mEGLDisplay.toString()+" / "+ mEGLSurface);
			        	connected = true;
		        	}
	        	}
	        	else
	        	{
	        		IntLog.e("SDL", "Couldn't make context current: is null");
	        	}
	        } 
	        catch (Exception ex) {
        		IntLog.e("SDL", "Couldn't make context current, exception: "+ex.getMessage());
        		ex.printStackTrace();
	        }
	    	
	        return connected;
 	}
 	 
 	/**
 	 * Used as the key in initEGL's context attribute list, followed by majorVersion.
 	 */
 	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098; // missing in EGL10
 	 
}
