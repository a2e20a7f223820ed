/*
 * Drives a JOGL loop in which each display callback steps every entity twice (step, then endStep)
 * and then draws them in list order, skipping some draws when frameskip is on and frames run slow.
 * The entity list is kept in descending depth order by a binary-search insertion, and each entity
 * stores its own index, which addInstance and removeInstance keep in step by shifting later
 * entities. init builds the graphics and material objects and creates a Root while the animator is
 * paused, then swaps the loading window for the main frame. reshape rebuilds the render and work
 * textures at power-of-two sizes.
 */
package mechanics;

import calc.Calc;
import calc.V3D;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;

import game.Overlay;
import game.Root;

import graphics.GFX;
import graphics.MTL;

import io.IOH;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

import main.Main;

public class Scene implements GLEventListener {
    /**
     * Sorted by descending depth; each entity's stored list position must equal its index here.
     */
    public static ArrayList<Entity> instances;
    public static int width;
    public static int height;
    public final static int PARTICLE_DEPTH = -0x10000;
    public static Texture renderTexture;
    public static Texture workTexture;
    /**
     * Counts completed logic steps; it is incremented at the end of each step().
     */
    public static long currentStep;

    private static long lastTime;

    /**
     * blink cycles through [0, 2) and fourstage through [0, 4); each step adds Main.time to both
     * and resets each to 0 at its limit.
     */
    public static double blink;
    public static double fourstage;

    // Queue used in onwards stepping through entities
    private static Queue<Entity> stepQueue;

    public static int camSideOffset;

    public Scene(int w, int h) {
        currentStep = 0;

        width = w;
        height = h;

        instances = new ArrayList<Entity>();

        lastTime = System.currentTimeMillis();

        // Every slot starts at the construction time, so early frame-age checks in display measure
        // from then rather than from zero.
        for (int i = 0; i < timings.length; i++) timings[i] = lastTime;
    }

    public void init(GLAutoDrawable drawable) {
        blink = 0;
        fourstage = 0;

        // Paused so display cannot run while GFX, materials and the root entity are still being
        // built; it is resumed at the end.
        Main.animator.pause();

        GL2 gl = (GL2) drawable.getGL();
        Main.gfx = new GFX(gl);

        makeWorkTextures(drawable);

        // Initialise materials
        Main.mtl = new MTL();

        new Root(new V3D(0, 0, 0));

        Main.frame.setVisible(true);
        // The loading window and image are released once, since loadFrame is nulled afterwards.
        if (Main.loadFrame != null) {
            Main.loadFrame.setVisible(false);
            Main.loadFrame.dispose();
            Main.loadFrame = null;
            Main.loadImage.flush();
            Main.loadImage = null;
        }

        Main.animator.resume();
    }

    /**
     * Old textures are destroyed before new ones are made, so each reshape replaces them rather
     * than keeping both.
     */
    private void makeWorkTextures(GLAutoDrawable drawable) {
        if (renderTexture != null) {
            renderTexture.destroy(GFX.gl);
        }

        if (workTexture != null) {
            workTexture.destroy(GFX.gl);
        }

        // Math.pow(2, ceil(...)) gives a power of two; the buffer reserves 4 bytes per texel
        // although the format is RGB.
        int w = (int)(Math.pow(2, Math.ceil(Calc.log2(width))));
        int h = (int)(Math.pow(2, Math.ceil(Calc.log2(height))));

        renderTexture = new Texture(
                GFX.gl, new TextureData(Main.profile, GL2.GL_RGB,
                        w, h, 0,
                        GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, false,
                        false, false, ByteBuffer.allocate(w * h * 4),
                        null)
        );

        // The work texture is sized for half the screen plus 8 on each axis before rounding up,
        // e.g. height 600 gives 308.
        w = (int)(Math.pow(2, Math.ceil(Calc.log2(width / 2 + 8))));
        h = (int)(Math.pow(2, Math.ceil(Calc.log2(height / 2 + 8))));

        workTexture = new Texture(
                GFX.gl, new TextureData(Main.profile, GL2.GL_RGB,
                        w, h, 0,
                        GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, false,
                        false, false, ByteBuffer.allocate(w * h * 4),
                        null)
        );
    }

    /**
     * Ring of the last 32 frame timestamps; timingPointer points at the oldest, which is
     * overwritten each frame.
     */
    long[] timings = new long[32];
    int timingPointer = 0;
    int renderTimer = 0;

    public void display(GLAutoDrawable drawable) {
        GFX.gl = (GL2) drawable.getGL();

        step();
        // Skips a render when frameskip is on, the previous frame rendered, and the oldest stored
        // timestamp is older than 32 + 32*1000/FPS ms; with FPS 30 that is 32 + 1066 = 1098 ms.
        // Skipping sets renderTimer to 0, so two renders are never skipped in a row.
        if (Main.frameskip && renderTimer > 0 && lastTime - timings[timingPointer] > timings.length + timings.length*1000/Main.FPS) {
            renderTimer -= 1;

        } else {
            renderTimer = 1;
            render();
        }

        timings[timingPointer] = lastTime;
        timingPointer += 1;
        if (timingPointer >= timings.length) timingPointer = 0;

        long currentTime = System.currentTimeMillis();

        // Estimated from this frame's duration; max with 1 avoids dividing by zero when a frame
        // takes under a millisecond.
        Overlay.debug = "FPS: " + (1000L/Math.max(1L, currentTime - lastTime)) + "/30";

        lastTime = System.currentTimeMillis();
    }

    public static synchronized void addInstance(Entity e) {
        // Addition algorithm
        //
        // Find position to be added. Shift all later objects back.
        // This has a complexity of O(n) (linear)

        int position = findPositionFor(e.getDepth());

        // Later entities move up by one before the insert so their stored indices still match the
        // list.
        for (int i = position; i < instances.size(); i++) {
            instances.get(i).shiftListPosition(1);
        }

        instances.add(position, e);

        // A newly added entity joins the running step queue so it is stepped this frame
        if (e.getListPosition() == -1 && stepQueue != null) stepQueue.offer(e);

        // Set only after the -1 test above, so an entity re-added by depthChanged, whose old
        // position removeInstance leaves in place, is not queued a second time.
        e.setListPosition(position);
    }

    /**
     * Trusts e's stored position as its current index; later entities shift down by one, and e's
     * own stored position is left unchanged.
     */
    public static synchronized void removeInstance(Entity e) {
        int position = e.getListPosition();

        for (int i = position + 1; i < instances.size(); i++) {
            instances.get(i).shiftListPosition(-1);
        }

        instances.remove(position);
    }

    /**
     * Re-sorts by removing and re-inserting at the new depth; destroyed entities are left as they
     * are.
     */
    public static synchronized void depthChanged(Entity e) {
        if (!e.isDestroyed()) {
            removeInstance(e);
            addInstance(e);
        }
    }

    /**
     * Returns an insertion index that keeps descending depth order. Example with depths [9,5,1]
     * and new depth 3: one iteration (floor log2 3), current 1 has depth 5 > 3 so minimum = 1; the
     * final midpoint (1+3)/2 = 2 has depth 1, not above 3, so the result is 2.
     */
    private static int findPositionFor(int depth) {
        // Finds the correct position for depth by using
        // a (modified) binary search

        int size = instances.size();

        int minimum, maximum, current;
        minimum = 0;
        maximum = size;

        int iteration = 0;
        boolean found = false;

        int max_iterations;
        // An empty list gives no iterations and a result of 0.
        if (size == 0) max_iterations = 0;
        else max_iterations = (int)(Math.log(size) / Math.log(2));

        current = 0;
        while (iteration < max_iterations && !found) {
            current = (minimum + maximum)/2;

            int currentDepth = instances.get(current).getDepth();
            // On an equal depth the new entity goes at that index, ahead of the match.
            if (currentDepth == depth) found = true;
            else if (currentDepth < depth) maximum = current;
            else minimum = current;

            iteration += 1;
        }

        if (!found && size != 0) {
            current = (minimum + maximum)/2;

            // If the final midpoint is still deeper, the new entity goes just after it.
            if (instances.get(current).getDepth() > depth) current += 1;
        }

        return current;
    }

    public static void render() {
        GFX.gl.glClearColor(1, 1, 1, 1.0f);
        GFX.gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        // A swap interval of 0 turns vertical sync off on every render.
        GFX.gl.setSwapInterval(0);

        camSideOffset = 0;

        for (int i = 0; i < instances.size(); i++) {
            Entity e = instances.get(i);

            // Invisible entities are still stepped, only not drawn.
            if (e.visible) e.render();
        }
    }

    private void step() {
        fourstage += Main.time;
        if (fourstage >= 4) fourstage = 0;

        blink += Main.time;
        if (blink >= 2) blink = 0;

        // Any pending GL error is printed once per step.
        int error = GFX.gl.glGetError();
        if (error != GL2.GL_NO_ERROR) {
            System.err.println(GFX.glu.gluErrorString(error));
        }

        IOH.step();

        // Use a different queue so that we can iterate through instances
        // without fear of CoModifExc and yet still be able
        // to add instances
        stepQueue = new LinkedList<Entity>();

        for (int i = 0; i < instances.size(); i++) {
            stepQueue.offer(instances.get(i));
        }

        while (!stepQueue.isEmpty()) {
            Entity e = stepQueue.poll();

            // Entities destroyed earlier in this pass are skipped.
            if (!e.isDestroyed()) e.step();
        }

        // endStep runs only after every entity has stepped; entities added during this pass also
        // get endStep this frame.
        for (int i = 0; i < instances.size(); i++) {
            stepQueue.offer(instances.get(i));
        }

        while (!stepQueue.isEmpty()) {
            Entity e = stepQueue.poll();

            if (!e.isDestroyed()) e.endStep();
        }

        if (IOH.checkKeyPressed(KeyEvent.VK_F4)) {
            // Toggle fullscreen
            Main.setFullScreen(!Main.isFullscreen);
        }

        IOH.endStep();

        // Nulling stops addInstance from queuing entities outside the step passes.
        stepQueue = null;

        currentStep++;
    }

    public void reshape(GLAutoDrawable drawable, int x, int y,
                        int width, int height) {
        Scene.width = width;
        Scene.height = height;

        makeWorkTextures(drawable);
    }

    public void dispose(GLAutoDrawable drawable) {
        // Iterating a copy lets programEnd change instances without disturbing the loop.
        Queue<Entity> q = new LinkedList<Entity>();

        for (int i = 0; i < instances.size(); i++) {
            q.offer(instances.get(i));
        }

        while (!q.isEmpty()) {
            Entity e = q.poll();

            if (!e.isDestroyed()) {
                e.programEnd();
            }
        }
    }

    /**
     * Returns a snapshot array that does not follow later list changes.
     */
    public static Entity[] getInstances() {
        Entity[] r = new Entity[instances.size()];
        instances.toArray(r);

        return r;
    }

    public static void destroyAll() {
        // A copy is iterated so destroy() can change instances during the loop.
        Queue<Entity> q = new LinkedList<Entity>();

        for (Entity e: instances) {
            q.offer(e);
        }

        while (!q.isEmpty()) {
            q.poll().destroy();
        }
    }
}
