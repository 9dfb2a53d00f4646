/*
 * Render-thread callbacks: each frame and each surface size change is forwarded to GameView, while
 * surface creation is only logged.
 */
package com.telrobex.app;

import android.opengl.GLSurfaceView;

import com.telrobex.JniApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer 
{
    private GameView view;

    public GameRenderer(GameView _view){
    	view = _view;
    }

    @Override
    public void onDrawFrame(GL10 unused) { view.onDrawFrame(unused); }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) { view.onSurfaceChanged(unused,width,height); }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	JniApp.log("GameRenderer.onSurfaceCreated");
	}
}
