/*
 * Base class for scene objects, giving each one a unique id, motion, frame animation, sixteen
 * countdown alarms and a textured sprite that faces the camera. Construction registers the
 * instance with Scene, and destroy removes it and notifies its listeners. depth and listPosition
 * are kept in step with Scene's ordered instance list, and subclasses override the empty numbered
 * event hooks.
 */
package mechanics;

import calc.Calc;
import calc.V3D;

import game.Camera;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import main.Main;

public abstract class Entity
{
   /**
    * Shared counter from which each new entity takes the next id.
    */
   private static long currentID = 0;
   private long id;
   /**
    * A listPosition of -1 means the instance is not in a scene list.
    */
   private int depth, //used for rendering order
               listPosition; //position in its instance list
   private boolean destroyed;
   private ArrayList<DestructionListener> destructionListeners;
   
   public float xScale, yScale, angle, image, imageSpeed;
   public V3D pos, speed, lastPos;
   public Tex tex;
   public float[] alarm, color;
   public BlendMode bm;
   public boolean visible;
   
   public Entity(V3D pos)
   {
      this.pos = pos;
      id = currentID++;
      lastPos = pos.clone();
      destroyed = false;
      speed = new V3D(0, 0, 0);
      xScale = yScale = 1;
      angle = 0;
      tex = null;
      image = 0;
      imageSpeed = 1;
      // This starts as a reference to the shared GFX.WHITE array, so assign a new array instead of
      // editing elements in place.
      color = GFX.WHITE;
      alarm = new float[16];
      visible = true;
      listPosition = -1;
      destructionListeners = new ArrayList<>();
      
      // Runs after all of Entity's fields are set, so Scene receives an initialised instance.
      Scene.addInstance(this);
   }
   
   /*** triggered events - every time it's needed ***/
   
   public void step() //triggered event 1
   {
      // Copied before moving so that lastPos holds the previous frame's position.
      lastPos.set(pos);
      pos.add(speed, Main.time);
      
      //animation
      if(tex!=null)
      {
         image += imageSpeed*Main.time;
         boolean called = false; //so that animationEnd is only called once
         // Wraps the frame index into [0, tex.length); for example, with length 4, image 3.5 and a
         // step of 1, image becomes 4.5 and then 0.5, and animationEnd is called once even when
         // several wraps happen.
         while(image>=tex.length)
         {
            image -= tex.length;
            if(!called)
            {
               animationEnd();
               called = true;
            }
         }
         while(image<0)
         {
            image += tex.length;
            if(!called)
            {
               animationEnd();
               called = true;
            }
         }
      }
      else
         image = 0;
         
      //alarm
      for(int i=0;i<alarm.length;i++)
      {
         // Zero marks an unset alarm; for example, an alarm of 2 with a time step of 1 fires
         // alarm(i) on the second step and is reset to zero first, so the handler can set it
         // again.
         if(alarm[i]!=0)
         {
            alarm[i] -= Main.time;
            if(alarm[i]<=0)
            {
               alarm[i] = 0;
               alarm(i);
            }
         }
      }
   }
   
   public void endStep(){} //triggered event 2
   public void alarm(int index){} //triggered event 3
   public void animationEnd(){} //triggered event 4
   public final long getID(){return id;}
   
   public void render() //triggered event 5.
   {
      if(tex!=null)
      {
         // Wrapped again because image may have changed since step.
         while(image>=tex.length)
            image -= tex.length;
         while(image<0)
            image += tex.length;
         //use texture
         if(bm!=null)
            bm.set();
         Camera camera = Camera.me;
         GL2 gl = GFX.gl;
         gl.glDisable(GL2.GL_LIGHTING);
         gl.glPushMatrix();
         gl.glTranslated(pos.x(), pos.y(), pos.z());
         //account for viewing angle
         gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.pos.x(), camera.pos.y())) - 90, 0, 0, -1);
         gl.glRotated(-Calc.toDeg(Calc.dir(0, pos.z(), Calc.dist(pos.x(), pos.y(), camera.pos.x(), camera.pos.y()), camera.pos.z())) - 90, -1, 0, 0);
         gl.glColor4fv(color,0);
         GFX.drawTexture(tex, (int)image, 0, 0, 0, GFX.CENTER, -xScale, -yScale, angle);
         // The color is reset here, and lighting and the blend mode just below, so later drawing
         // is unaffected.
         gl.glColor4fv(GFX.WHITE,0);
         gl.glPopMatrix();
         gl.glEnable(GL2.GL_LIGHTING);
         if(bm!=null)
            BlendMode.NORMAL.set();
      }
   }
   
   public void programEnd(){} //triggered event 6.
   
   /*** other ***/
   
   public void destroy()
   {
      // Listeners run after removal, so isDestroyed already returns true when they are called.
      Scene.removeInstance(this);
      destroyed = true;
      for(DestructionListener d:destructionListeners)
         d.instanceDestroyed(this);
   }
   public final void setDepth(int newDepth)
   {
      // Scene is told only when the depth actually changes and the instance is still in a list.
      if(depth!=newDepth)
      {
         depth = newDepth;
         if(listPosition!=-1) //instance is still in the scene
         {
            Scene.depthChanged(this);
         }
      }
   }
   public final int getDepth(){return depth;}
   public final void setListPosition(int position){listPosition = position;}
   public final int getListPosition(){return listPosition;}
   /**
    * For example, a shift of -1 moves position 5 to 4.
    */
   public final void shiftListPosition(int shift){listPosition += shift;}
   public final boolean isDestroyed(){return destroyed;}
   public void addDestructionListener(DestructionListener listener){destructionListeners.add(listener);}
}
