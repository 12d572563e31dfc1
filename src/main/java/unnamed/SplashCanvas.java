/*
 * Draws a splash strip, then a two-cell waiting strip, then a fourteen-cell animation with music.
 * Each is drawn one cell at a time from a horizontal image strip. The constructor loads the first
 * two strips and starts a thread whose loop advances frame and stage and calls repaint; paint
 * passes the current stage and frame to drawStage, which picks the cell. keyPressed moves between
 * the waiting stage 2 and the animation stage 3, swapping which strips are loaded and starting or
 * stopping a MusicTask; the right soft key leaves through the MIDlet's exitMIDlet. stage, frame
 * and restartFrames are static and are written both by the animation thread and by key handling.
 */
package unnamed;

import com.drareto.prayers.PrayerMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashCanvas extends Canvas implements Runnable {

	/**
	 * Screen size captured once in full-screen mode; drawStage uses these for the background fill
	 * and first clip, but calls getWidth and getHeight again for centering.
	 */
	private int canvasWidth;
	private int canvasHeight;
	
	/**
	 * Static so the key handler and MusicTask reach the MIDlet; each new canvas overwrites it.
	 */
	public static PrayerMidlet midlet;
	/**
	 * Current screen: 0 before construction, 1 splash strip, 2 waiting strip, 3 animation; paint
	 * and drawStage draw nothing for any other value.
	 */
	public static int stage=0;
	/**
	 * Index of the strip cell to show; it reaches at most 3 in stage 1, 1 in stage 2 and 19 in
	 * stage 3 before the run loop resets it.
	 */
	private static int frame=0;
	private static int offsetX=0;
	private static int frameWidth=0;
	/**
	 * Cells are drawn only while true; paint sets it before every draw, so clearing it elsewhere
	 * lasts only until the next paint.
	 */
	private boolean drawFrames=false;
	/**
	 * Set by drawStage: true when one cell is no wider than the screen and is centred with a
	 * positive offsetX; false when it is wider and offsetX is how far it hangs off each side.
	 */
	private boolean cellFitsScreen=false;
	/**
	 * Tells the run loop to restart the frame count on its next tick after a stage change.
	 */
	private boolean restartFrames=false;
	public Thread animThread;
	public MusicTask musicTask;
	public Image splashImage=null;
	public Image animImage=null;
	public Image ravanImage=null;
	/**
	 * Loads only the stage 1 and 2 strips; the stage 3 strip is loaded on demand in keyPressed. A
	 * failed load leaves the image null and is ignored here.
	 */
	public SplashCanvas(PrayerMidlet mid) {
		
		midlet=mid;
		setFullScreenMode(true);
		canvasWidth=getWidth();
		canvasHeight=getHeight();
		 if(splashImage==null && animImage==null && ravanImage==null){
		             try{
		                 splashImage=Image.createImage("/splash.png");
		                 ravanImage=Image.createImage("/ravan_dahan_kare_strip.png");
		
		             }
		             catch(Exception e){
		                 
		                 }
		             }
		// These counters are static and shared by every instance, so a new canvas resets them
		// before its thread starts.
		frame=0;
		offsetX=0;
		frameWidth=0;
		drawFrames=false;
		restartFrames=false;
		cellFitsScreen=false;
		stage=1;      
		try{
			
			// The animation thread starts at once and its loop never ends, so it runs for the life
			// of the canvas.
			animThread=new Thread(this);
		animThread.start();
		}
		catch(Exception ee){
		        System.out.println("Exception in thread");
		                                
		        	
		}                                                        
	        
	     	
		

	}

	/**
	 * Any exception from drawStage is swallowed, leaving the rest of that frame undrawn.
	 */
	public final void paint(Graphics g) {

        switch(stage){
        case 1 : //show splash
        case 2:
        case 3:
            drawFrames=true;
            try{
        	drawStage(g);
            }catch(Exception ee){
            }                
        break;              
        } // end of switch
    }
	/**
	 * Each tick advances frame, applies the rollover rule of the current stage, sleeps and
	 * repaints. Stage 1 sleeps 500 ms before counting, so the splash shows frames 1 to 3 for half
	 * a second each; stage 2 sleeps 200 ms and stage 3 400 ms after counting.
	 */
	public final void run(){
		 synchronized(this){
			 
              while(true){
                  try{
              
                      if(stage==1) 
	                  Thread.sleep(500); 
                      frame++; 
                      // When the counter passes 3 the splash ends: frame becomes 1 and stage 2
                      // starts in the same tick, so the waiting strip begins on its second cell.
                      if(stage==1 && (frame>3 || restartFrames)){
                             if(stage==1){
                              frame=1;
                              restartFrames=true;
                              
                              stage=2;
                             } 
                             else{
                              frame=1;
                             restartFrames=true;
                             }
         	      }
         	      // In stage 2 the counter goes to 1, then to 2, which resets to 0, so the two
         	      // cells alternate every 200 ms.
         	      if(stage==2 && (frame>1)){
                              frame=0;
                              restartFrames=false;
                             
               	      }
               	      // When stage 3 is entered, restartFrames is true, so frame restarts at 0. It
               	      // then counts up, and on reaching 20 it is set back to 18, so the end loops
               	      // over 18 and 19.
               	      if(stage==3 && (frame>19 || restartFrames)){
                             if(stage==3 && frame>=19){
                              frame=18;
                             restartFrames=false;
                             } 
                             else{
                              frame=0;
                             restartFrames=false;
                             }
               			}
               		} catch(Exception e){
               			e.printStackTrace();
               		}
                    	try{
              		   if(stage==3){
              			  Thread.sleep(400);
              		}
              		   else if(stage==2){
              			Thread.sleep(200); //for allaowed time to view animation               			
              		}
              		}catch(Exception e){
              			e.printStackTrace();
              		}
              		// repaint only queues a paint request; drawing happens later on the UI thread,
              		// with whatever frame and stage hold by then.
              		this.repaint();
              		   	                	
                } // End of while 

         } // end of sync
    }
	/**
	 * Uses raw negative key codes: -5 and -6 start the animation from stage 2, -6 in stage 3
	 * returns to stage 2 only during the end loop, and -7 exits from either stage. Other keys and
	 * stages do nothing.
	 */
	public final void keyPressed(int keyCode){
		switch(stage){
		case 2://wating stage
		        if(keyCode==-5 || keyCode==-6){ // fire or left soft key
		         frame=0;
		         restartFrames=true;
		         drawFrames=true;
		         // Drops the earlier strips before loading the animation strip, so they are not
		         // held alongside it.
		         if(ravanImage!=null || splashImage!=null){
		                 ravanImage=null;
		                 splashImage=null;
		                 }                  
		         try{
		        	if (animImage==null)
		        		animImage=Image.createImage("/dusshera_anim.png");
		                 startMusic(true); 
		               	}
		                 catch(Exception e){
		                	 e.printStackTrace();
		                 }	                         
		        // Set after the try, so the stage changes even if loading or starting the music
		        // fails.
		        stage=3; 
		        }
		        else if(keyCode==-7){ // right soft key
		            midlet.exitMIDlet();              
         	        }
		break;
		case 3://animation stage
		
		    // Music is stopped before exitMIDlet, which reports the session end and destroys the
		    // MIDlet.
		    if(keyCode==-7){ //exit the application
		        stopMusic(false);
		        frame=0;
                restartFrames=true;
                drawFrames=false;
		        midlet.exitMIDlet();
		        
		        return;
		    }
		    else if(keyCode==-6){
		             try{                                         
		           	  // Only during the end loop over frames 18 and 19 does -6 go back; earlier in
		           	  // the animation the key is consumed with no effect.
		           	  if(frame==18 || frame==19){
		                 frame=0;
		                 restartFrames=true;
		                 drawFrames=true;
		                      	 //releases the animation image
			         if(animImage!=null){
		                 animImage=null;                              
		             	}
			         // The waiting strip was dropped on entering stage 3, so it is loaded again
			         // before stage 2 draws it.
			         if(ravanImage==null){
			             ravanImage=Image.createImage("/ravan_dahan_kare_strip.png");
			             }
				 stopMusic(false);	       
			         stage=2;                  
		                 }
		                  return; 
		           	} 
		           	catch(Exception e){
		                	 e.printStackTrace();
		           	} 
                        }        	 
                // Stage 3 has no break, but any key that reaches here falls into this empty
                // default.
                default:
	          }  
	     }
	
	/**
	 * Starts at most one music task: a call with false, or while a task exists, does nothing.
	 */
	private void startMusic(boolean playMusic){
        
        if(playMusic && musicTask==null){
            musicTask=new MusicTask();

            musicTask.startThread();
        }
    }

    // plays the background music on its own thread
    final class MusicTask implements Runnable{
                /**
                 * Created on first play and reused by later playMusic calls on the same task.
                 */
                public Player player=null;
                public Thread thread;

                /**
                 * Runs on its own thread, so creating and starting the player does not hold up the
                 * key handler.
                 */
                public final void run(){
                        playMusic();
                }
                private void playMusic(){
                 	 try{
                            if (player==null){                        	 
                                 player=Manager.createPlayer(midlet.getClass().getResourceAsStream("/Ravan Dahan.mid"), "audio/midi");

                            }
                            player.realize();
                            player.prefetch();
                            // A loop count of 5 plays the clip five times in all, then it stops.
                            player.setLoopCount(5);
                            player.start();
                          }catch(Exception e){
                        	 e.printStackTrace();
                       }
                   }
                public final void stopPlayer(){
                    try{
                        // Waits for playMusic, so that a player it is still making is closed too.
                        // The player is closed in any state, as its task is dropped after this.
                        thread.join();
                        // The field is cleared after closing, since a closed player cannot be
                        // started again.
                        if(player!=null){
                                player.deallocate();
                                player.stop();
                                player.close();
                                player=null;}}
							catch(Exception e){
								 e.printStackTrace();
							}
			                	
						}
                /**
                 * Each call makes a new thread, and stopPlayer joins the most recent one.
                 */
                public final void startThread(){
                        try{
                                thread=new Thread(this);
                                thread.start();}
                        catch(Exception e){
                        }
                        }
                }

    /**
     * Acts only when passed false and a task exists. It stops the player and drops the task, so
     * the next startMusic builds a fresh task and player and the music starts from the beginning.
     */
    private void stopMusic(boolean stopPlayingMusic){
        
        if(!stopPlayingMusic && musicTask!=null){
            if(!stopPlayingMusic){
                musicTask.stopPlayer();
                musicTask=null;
            }
        }
    }
    /**
     * The clip shows a single cell, and drawing the strip shifted left by n*cellWidth exposes
     * cell n. For example, a 560 px stage 3 strip gives 40 px cells; on a 240 px screen offsetX
     * is 100, and frame 5 draws at 100-200 = -100.
     */
    private void drawStage(Graphics g){
        switch(stage){
	 case 1:
	 case 2:
	 case 3:
        // Full-screen clip first, so the background fill covers the whole canvas before the
        // one-cell clip below.
        g.setClip(0, 0, canvasWidth, canvasHeight);
                                              
        Image loadingImage=null;
        // Replaced for each stage by the strip width over its cell count: 4 in stage 1, 2 in stage
        // 2, 14 in stage 3.
        int cellWidth=getWidth();
		
        if (stage==1){
        
        	g.setColor(138,79,3);
            g.fillRect(0,0,canvasWidth, canvasHeight);
            cellWidth=splashImage.getWidth();
            cellWidth=cellWidth/4;
            loadingImage=splashImage;
        }
        else if (stage==2){
        	// Stages 2 and 3 let go of the previous stage's strip, so it is not held once that
        	// stage has passed.
        	if(splashImage!=null){
            	splashImage=null;                        
            }
        	g.setColor(0,89,255);
            g.fillRect(0,0,canvasWidth, canvasHeight);
            cellWidth=ravanImage.getWidth();
            cellWidth=cellWidth/2;
            loadingImage=ravanImage;
        }
        else if (stage==3){
            if(ravanImage!=null){
                ravanImage=null;                                            
            }
            g.setColor(0,89,255);
            g.fillRect(0,0,canvasWidth, canvasHeight);
            cellWidth=animImage.getWidth();
            cellWidth=cellWidth/14;
            loadingImage=animImage;
                                        
       }
        
       // Recomputed the same way as cellWidth; offsetX below is derived from this value.
       if(stage==1){
       	   frameWidth=loadingImage.getWidth()/4;
                                               
       }
       else if(stage==2){
           frameWidth=loadingImage.getWidth()/2;
          
        }
       else if(stage==3){
           frameWidth=(loadingImage.getWidth()/14);
           
        }
        // Example: a 400 px stage 2 strip has 200 px cells, which fit a 240 px screen with offsetX
        // 20. A 600 px strip gives 300 px cells that overhang by 30 on each side and are drawn
        // from x = -30.
        if(loadingImage!=null && frameWidth>getWidth()){
            cellFitsScreen=false;
            offsetX=(frameWidth-getWidth())/2;
        }
        else{
            cellFitsScreen=true;
            offsetX=(getWidth()-frameWidth)/2;
        }
         	
        //center the y axis, if extra space is availabel
        int startyPos=0;
        // The strip is centred vertically only when it is shorter than the screen; a taller one is
        // drawn from the top and cut off below.
        if(loadingImage!=null && getHeight()>loadingImage.getHeight() ){
            startyPos=(getHeight()-loadingImage.getHeight())/2;
        }
        
        if(cellFitsScreen){
            g.setClip(offsetX, 0, cellWidth, getHeight());      
        }           
        else{
            g.setClip(0 - offsetX, 0, cellWidth, getHeight());          
        }
        
        // Nothing is drawn while every image is null, leaving only the background.
        if(!(splashImage==null && ravanImage==null && animImage==null)){
        	if(drawFrames){               
                if (frame==0){
                    if(cellFitsScreen){
                        g.drawImage(loadingImage, offsetX, startyPos, Graphics.TOP | Graphics.LEFT);
                    }else{
                        g.drawImage(loadingImage, 0 - offsetX, startyPos, Graphics.TOP | Graphics.LEFT);                        
                    }
                    
                }
                else if (frame==1){
                    if(cellFitsScreen){
                      g.drawImage(loadingImage, offsetX-cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
                    }
                    else{
                        g.drawImage(loadingImage, 0 - offsetX-cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
                    }
                       
                }
                
                // Cells 2 and 3 exist only in the four-cell and fourteen-cell strips, so stage 2
                // never draws them.
                if(stage==1 || stage==3){
	                if (frame==2){
		        	if(cellFitsScreen){
			             g.drawImage(loadingImage, offsetX-2*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
			        }
			        else{
			            g.drawImage(loadingImage, 0 - offsetX-2*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		        	}
		         }
		         else if(frame==3){
		        	 if(cellFitsScreen){
		        		 g.drawImage(loadingImage, offsetX-3*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		              }
		              else{
		            	  g.drawImage(loadingImage, 0 - offsetX-3*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		        	}		        	 
		         }
	         }
	         
	         if(stage==3){
		 	     if(frame==4){
		 	           	if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-4*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	            }
		 	            else{
		 	                g.drawImage(loadingImage, 0 - offsetX-4*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	           }
		 	        }
		 	                       
		 	        else if(frame==5){
		 	               	if(cellFitsScreen){
		 	            		g.drawImage(loadingImage, offsetX-5*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	                else{
		 	                  g.drawImage(loadingImage, 0 - offsetX-5*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               }
		 	        }
		 	        else if(frame==6){
		 	           		if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-6*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	                else{
		 	                	g.drawImage(loadingImage, 0 - offsetX-6*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               }
		 	      	 }
		 	        else if(frame==7){
		 	               	if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-7*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	                else{
		 	                 g.drawImage(loadingImage, 0 - offsetX-7*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	          }
		 	   
		 	          else if(frame==8){
		 	        	 if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-8*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	              }
		 	              else{
		 	            	 g.drawImage(loadingImage, 0 - offsetX-8*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	            }
		 	          }
		 	          else if(frame==9){
		 	          	if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-9*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               }
		 	               else{
		 	                 g.drawImage(loadingImage, 0 - offsetX-9*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               }
		 	          }                            
		 	          else if(frame==10 || frame==12 || frame==14 || frame==16){
		 	                	if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-10*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	              	}
		 	              	else{
		 	                 g.drawImage(loadingImage, 0 - offsetX-10*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	              	}}
		 	          else if(frame==11 || frame==13 || frame==15 || frame==17){
		 	              	if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-11*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               	}
		 	               	else{
		 	                 g.drawImage(loadingImage, 0 - offsetX-11*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);}
		 	            }                               
		 	          
		 	          else if(frame==18 || frame==20){ 
		 	        	  if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-12*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	               }
		 	               else{
		 	                 g.drawImage(loadingImage, 0 - offsetX-12*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	              	}
		 	           }
		 	          else if(frame==19){
		 	        	  if(cellFitsScreen){
		 	                 g.drawImage(loadingImage, offsetX-13*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	                else{
		 	                  g.drawImage(loadingImage, 0 - offsetX-13*cellWidth, startyPos, Graphics.TOP | Graphics.LEFT);
		 	                }
		 	                                                  
		 	          }
	         }
         }                        
         // Leaves the clip at one cell width from the origin for any later drawing on this
         // Graphics.
         g.setClip(0, 0, cellWidth,loadingImage.getHeight());     
        }
       	 
         break;
         } // end of switch
	}
	/**
	 * The music starts over when the canvas is shown again in stage 3, since hideNotify dropped
	 * the task.
	 */
	public final void showNotify(){
		if(stage==3)
			startMusic(true);
	}
	/**
	 * Stops and drops the music when the canvas is hidden during the animation.
	 */
	public final void hideNotify(){
		if(stage==3)
			stopMusic(false);
	}
	       
        
        
}
