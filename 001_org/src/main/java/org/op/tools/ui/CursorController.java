/*
 * Runs a task on the calling thread while showing a wait cursor on a component. The cursor changes
 * only after delayMilliSec, so short tasks leave it alone, and the default cursor is set again
 * afterwards.
 */
package org.op.tools.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

import org.op.tools.app.JavaApplication;

public class CursorController {

  public static final Cursor busyCursor = new Cursor(Cursor.WAIT_CURSOR);
  public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  
  public static int delayMilliSec = 10;
  
  public static int getDelay(){
    return delayMilliSec ;
  }
  
  public static void run(final Runnable runnable){
    JFrame frame = null;
    try {
      // Any failure to get the main frame leaves frame null, and the task then runs with no cursor
      // change.
      frame = ((JavaSwingAppllication) JavaApplication.getApp()).getMainFrame();
    } catch (Exception ex) {
    }
    
    run(runnable, frame);
  }
  
  public static void run(final Runnable runnable, final Component component) {    
    if (component == null){
      runnable.run();
      return;
    }
      if(delayMilliSec == 0){
        try {
          component.setCursor(busyCursor);
          runnable.run();
        } finally {
          component.setCursor(defaultCursor);
        }
      } else {
        TimerTask task = new TimerTask() {
          @Override
          public void run() {
            component.setCursor(busyCursor);
          }
        };
        Timer timer = new Timer();
        try {
          // With a delay of 10 and a 3 ms task, the timer is cancelled before it fires and the
          // busy cursor never appears. The finally block sets the default cursor even if the task
          // throws.
          timer.schedule(task, CursorController.delayMilliSec);
          runnable.run();
        } finally {
            timer.cancel();
            component.setCursor(defaultCursor);
        }
      }
  }
  
  public static void setDelay(int ms){
    delayMilliSec = ms;
  }
  
  private CursorController() {
  }
}
