/*
 * Runs the level: builds the camera, map, sky box and overlay, loops the background track, and
 * drives a small state machine from step and alarm. State 0 is free play; crossing either bound
 * takes controls away, and alarms move to state 2 or 3, which walk the player back inside, or to
 * state 4, the ending, once every MailBox is used. In state 4 control states are either recorded
 * into a queue and written to motion.dat, or replayed one per step from what the constructor read
 * from that file, while the overlay fades to white and the music fades out. progress and alarm 3
 * play numbered voice clips one after another.
 */
package game;

import audio.Audio;

import calc.V3D;

import game.derpy_branch.MailBox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Root extends Entity {

    public static Root me;
    static final float promiseVolume = 0.33f;

    /**
     * Horizontal bounds of play: crossing sX sends the player back right, and crossing eX either
     * sends them back left or starts the ending.
     */
    double sX, eX;

    /**
     * maxLog counts progress calls and currentLog is the clip playing or next to play, so clips
     * play in order without skipping any.
     */
    int maxLog = 0, currentLog = 1;

    float timer = 0;
    /**
     * 0 playing, 1 waiting for an alarm, 2 walking right, 3 walking left, 4 ending.
     */
    int state = 0;
    
    /**
     * When true, the ending captures control states and saves them; when false, it replays the
     * ones loaded from motion.dat.
     */
    boolean record = false;

    Queue<ControlState> q = new LinkedList<ControlState>();

    public Root(V3D pos) {
        super(pos);
        me = this;
        setDepth(0);
        visible = false;
        new Camera(new V3D(0, 0, 16));
        new TestMap(new V3D(0, 0, 0));
        new SkyBox(new V3D(0, 0, 0));
        new Overlay(new V3D(0, 0, 0));
        Audio.volume("promise", promiseVolume);
        Audio.loop("promise");
        
        // Left bound sits 96 units left of where the player spawns. The TestMap created above
        // has made the Player.
        sX = Player.me.pos.x() - 96.0;
        eX = TestMap.me.pos.x() + TestMap.me.xScale * 200.0;
        
        // Loading here fills the queue before state 4 polls it; an IOException is only logged, and
        // with an empty queue the ending quits on its first step.
        if(!record){
            File f = new File("motion.dat");
            try {
                BufferedReader b = new BufferedReader(new FileReader(f));
                String s;
                while((s = b.readLine()) != null)
                    q.offer(new ControlState(s));
                b.close();
            } catch (IOException e) {
                System.err.println("Failed to read control data");
                e.printStackTrace();
            }
        }
    }

    /**
     * Drains the queue in order, so the file holds one line per recorded step and the queue is
     * empty afterwards.
     */
    private void writeData() {
        File f = new File("motion.dat");
        try {
            BufferedWriter b = new BufferedWriter(new FileWriter(f));
            while(!q.isEmpty()){
                q.poll().write(b);
            }
            b.close();
        } catch (IOException e) {
            System.err.println("Failed to write control data");
            e.printStackTrace();
        }
    }

    @Override
    public void step() {
        super.step();
        // Both bound checks require state 0, so at most one of them fires in a step.
        if (Player.me.pos.x() < sX && state == 0) {
            Player.me.stop();
            Player.me.controls = false;
            state = 1;
            alarm[0] = 60;
        }
        if (Player.me.pos.x() > eX && state == 0) {
            Player.me.stop();
            Player.me.controls = false;
            state = 1;
            // All mail delivered: the player is snapped onto the bound facing +x, the camera
            // placed 160 ahead and 48 up, and alarm 2 starts the ending.
            if (noRemainingMail()) {
                Player.me.pos.x(eX);
                Player.me.vX.set(1, 0, 0);
                Player.me.vY.set(0, 1, 0);
                Player.me.sVX.set(Player.me.vX);
                Player.me.sVY.set(Player.me.vY);
                // The y coordinate is derived from TestMap's y position plus 136 scaled by yScale.
                Player.me.pos.y(TestMap.me.pos.y() + 136.0 * TestMap.me.yScale);
                Camera.me.pos.set(Player.me.pos).add(160.0, 0, 48.0);
                alarm[2] = 120;
            } else {
                alarm[1] = 60;
            }
        }
        // States 2 and 3 steer the player by a fixed target vector until the timer passes 60, then
        // reset the timer for the next crossing and give control back.
        if (state == 2) {
            Player.me.targetVector.set(0.5, 0, 0);
            timer += Main.time;
            if (timer > 60) {
                state = 0;
                timer = 0;
                Player.me.controls = true;
            }
        }
        if (state == 3) {
            Player.me.targetVector.set(-0.5, 0, 0);
            timer += Main.time;
            if (timer > 60) {
                state = 0;
                timer = 0;
                Player.me.controls = true;
            }
        }
        if (state == 4) {
            if(record)
                q.offer(new ControlState());
            else {
                if(q.isEmpty()) {
                    quit();
                } else
                    q.poll().apply();
            }
            timer += Main.time;
            // After 500, white rises by 1/150 per unit of time, so it reaches 1 about 150 later;
            // the volume falls linearly with it and is clamped at 0.
            if (timer > 500) {
                Overlay.overlay.white += Main.time / 150.0;
                Audio.volume("promise", promiseVolume * Math.max(0, 1 - Overlay.overlay.white));
            }
            if (timer > 650 && record) {
                writeData();
                quit();
            }
        }
    }

    private void quit() {
        Scene.destroyAll();
        Main.end();
    }

    /**
     * False as soon as any MailBox is unused; true when all are used or none exist.
     */
    private boolean noRemainingMail() {
        for (Entity e : Scene.getInstances()) {
            if (e instanceof MailBox) {
                if (!((MailBox) e).used) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void alarm(int i) {
        if (i == 0) {
            state = 2;
        } else if (i == 1) {
            state = 3;
        } else if (i == 2) {
            Camera.me.pos.set(Player.me.pos).add(-160.0, 0, 96.0);
            state = 4;
            // Controls come back only when recording, so in replay the player is moved solely by
            // the applied control states.
            if(record)
                Player.me.controls = true;
            Player.me.canFly = true;
        } else if (i == 3) {
            currentLog ++;
            if(maxLog >= currentLog)
                playLog();
        }
    }

    @Override
    public void render() {
    }

    /**
     * From maxLog 0 and currentLog 1, a first call plays clip 1 and sets maxLog 1; a second call
     * during it only sets maxLog 2, and when alarm 3 fires currentLog becomes 2 and clip 2 plays.
     */
    public void progress() {
        if(currentLog > maxLog)
            playLog();
        maxLog ++;
    }

    private void playLog() {
        Audio.play("derpy"+currentLog);
        // Alarm 3 fires after 30 times the clip's length and moves on to the next queued clip.
        alarm[3] = 30 * Audio.lengthOf("derpy"+currentLog);
    }

}
