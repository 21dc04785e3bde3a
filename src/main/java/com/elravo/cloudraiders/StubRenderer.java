package com.elravo.cloudraiders;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView needs a renderer, but the native game draws through initEGL and flipEGL, so this
 * one draws nothing.
 */
class StubRenderer implements GLSurfaceView.Renderer
{
	public void onSurfaceCreated(GL10 theGL, EGLConfig theConfig)
	{
	}

	public void onSurfaceChanged(GL10 theGL, int theWidth, int theHeight)
	{
	}

	public void onDrawFrame(GL10 theGL)
	{
	}
}
