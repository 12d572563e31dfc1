package com.drareto.prayers;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashCanvas;

/**
 * MIDlet entry point. startApp shows the agent's start hook, while the canvas setup lives in
 * VSERV_BCI_orgApp_Start_000.
 */
public class PrayerMidlet extends MIDlet  {
	public Display display;
	public static SplashCanvas mainCanvas;
	public boolean isPaused;
	public PrayerMidlet() {
 
	}

	/**
	 * When resuming, this only clears isPaused and does not call setCurrent, so whatever screen
	 * was showing stays up.
	 */
	public final void VSERV_BCI_orgApp_Start_001() {
		
		// Resumes from pause, otherwise shows the main canvas
		
		try {

			if (isPaused) {
				isPaused = false;
			} else {
				display.setCurrent(mainCanvas);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void startApp() {
		/*******************************************************************************************
		 *  This function will be called when your application is started
		 *******************************************************************************************/
		
		new VservAgent(this).showAtStart();
                        
                new VSERV_BCI_CLASS_000(this).showAtStart();
	}

	/**
	 * This only sets a flag. The canvas animation and music threads keep running while paused.
	 */
	public final void pauseApp() {
		
		/*******************************************************************************************
		 *  This function will be called when your application is paused
		 *******************************************************************************************/
		
		isPaused = true;

	}

	public final void destroyApp(boolean unconditional) {
	
	}
	public void exitMIDlet()
	{
		new VservAgent(this).showAtEnd();
		notifyDestroyed();
	}
	/**
	 * This must run before VSERV_BCI_orgApp_Start_001, because that method reads display and
	 * mainCanvas.
	 */
	public void VSERV_BCI_orgApp_Start_000() {
		
		// Initialize the display and create the canvas
		
		new VservAgent(this).showAtStart();
		try {
			display = Display.getDisplay(this);
			mainCanvas = new SplashCanvas(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		isPaused = false;
	}

}
