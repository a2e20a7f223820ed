/*
 * The player-controlled pony. Each step it turns keyboard and mouse input into jump, flap, attack,
 * dodge and steering requests, lets the Pony superclass act on them, then drives water sound and
 * splashes, hair and tail physics, and head and eye aim. The constructor makes this instance the
 * static me, places the camera, builds two six-link TailLink chains (tail and hair) that the map
 * checks for collisions, and starts looping wind and water sounds. stepIO runs before super.step
 * so that requests are set before the state change, and hair and tail are positioned before they
 * are collided. The extra tail, hair and optional bag models are updated, extended, rendered and
 * released alongside the superclass models.
 */
package game;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import io.IOH;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Player extends Pony
{
	/**
	 * How long a mouse button must stay down, in accumulated Main.time, before attackHold or
	 * dodgeHold is set. At Main.time 1 the timer is 0 on the press step and first exceeds 5 six
	 * steps later.
	 */
	public static float		ATTACK_HOLD_TIME	= 5;

	/**
	 * Set to the most recently constructed Player; stepWaterFX and stop read its speed.
	 */
	public static Player	me					= null;

	public boolean			canFly				= false;
	public boolean			canAttack			= false;
	/**
	 * When false, mouse buttons read as released, requestJump and flap requests are not updated,
	 * and targetVector keeps whatever value it last had.
	 */
	public boolean			controls			= true;
	/**
	 * Grows while the flap gauge refills and is reset to 1 by each flap, so refilling speeds up
	 * the longer the player goes without flapping.
	 */
	private float			flapAccelerator;
	/**
	 * Countdown that must reach 0 before any flap can be requested. It is set to 8 on leaving ROLL
	 * and to 15 by dash, and stepCountersUpdate lowers it to 0.
	 */
	private float			flapDisabler;
	/**
	 * In JUMP, a flap needs space to have been released since the jump began, so the press that
	 * started the jump does not also flap.
	 */
	private boolean			spaceWasReleased;

	/**
	 * lastHairZ, hairDir and hairDirSp form a damped spring that swings the front hair when the
	 * head moves up or down.
	 */
	private float			lastHairZ;
	private float			hairDir;
	private float			hairDirSp;
	private Armature		tailArmature, hairArmature;
	private Model			tailModel, hairModel, bagModel;
	private Bone			hairMaster, frontHair0, frontHair1;
	private TailLink[]		tail, hair;

	private float			lastLeftClickTimer, lastRightClickTimer;
	private boolean			leftDown, lastLeftDown, rightDown, lastRightDown;

	public Player(V3D pos, int appearance)
	{
		super(pos, appearance);
		me = this;
		// The camera starts 256 units back along world x and 64 above the player.
		Camera.me.pos.set(pos).add(-256, 0, 64);
		flapAccelerator = 1;
		spaceWasReleased = false;
		lastLeftClickTimer = 0;
		lastRightClickTimer = 0;
		leftDown = false;
		lastLeftDown = false;
		rightDown = false;
		lastRightDown = false;
		target = null;

		// hairArmature must already be set by loadModels at this point.
		hairMaster = hairArmature.getBone("HairMaster");
		hairMaster.usePostMatrix = true;
		// This places the hair root in armature space, 0.08 along the head's z axis from headExt.
		hairMaster.setPositionData(0, (float) (pos.p[0] / scale + (headExt.currentPosition[0] + head.units[0][2] * 0.08)), (float) (pos.p[1] / scale + (headExt.currentPosition[1] + head.units[1][2] * 0.08)), (float) (pos.p[2] / scale + (headExt.currentPosition[2] + head.units[2][2] * 0.08)));
		frontHair1 = hairArmature.getBone("FrontHair1");
		frontHair0 = hairArmature.getBone("FrontHair0");
		tailArmature.computeFrame(0, 1, false);
		hairArmature.computeFrame(0, 1, false);
		lastHairZ = headExt.currentPosition[2];
		hairDir = 0;
		hairDirSp = 0;
		tail = new TailLink[6];
		// Only the first link is built here, with this player as its prev; the loops below expect
		// the construction to fill every slot of the array.
		new TailLink(pos.clone(), 0, tail, getDepth() - 1, 5, tailArmature, 0, this).prev = this;
		for (TailLink t : tail)
		{
			TestMap.me.addCollisionListener(t, true);
			// Tail links get zero distance tolerance and full hardness; hair links keep their
			// defaults.
			t.distTolerance = 0.0;
			t.collisionHardness = 1.0;
		}
		hair = new TailLink[6];
		new TailLink(pos.clone(), 0, hair, getDepth() - 1, 4, hairArmature, 3, this).prev = this;
		for (TailLink t : hair)
			TestMap.me.addCollisionListener(t, true);

		// Both sounds loop silently from the start; stepWaterFX and stepCountersUpdate set their
		// volumes each step.
		Audio.volume("wind", 0);
		Audio.loop("wind");
		Audio.volume("water", 0);
		Audio.loop("water");
	}

	@Override
	protected void loadModels()
	{
		armature = Armature.get("rainbowDash.bvh");
		wingArmature = Armature.get("rainbowWings.bvh");
		tailArmature = Armature.get("rainbowTail.bvh");
		hairArmature = Armature.get("rainbowHair.bvh");

		// The appearance chooses the model set on the shared armatures. Only the non-RAINBOWDASH
		// look gets a bag, and later code checks bagModel for null.
		if (appearance == MODEL_RAINBOWDASH)
		{
			model = Model.get("rainbowDash.obj", armature);
			blinkModel = Model.get("rainbowPlaceholder-Blink.obj", armature);
			wingModel = Model.get("rainbowWings.obj", wingArmature);
			pupilModel = Model.get("rainbowEye.obj", null);
			tailModel = Model.get("rainbowTail.obj", tailArmature);
			hairModel = Model.get("rainbowHair.obj", hairArmature);
			bagModel = null;
		} else
		{
			model = Model.get("derpy.obj", armature);
			blinkModel = Model.get("derpyPlaceholder-Blink.obj", armature);
			wingModel = Model.get("derpyWings.obj", wingArmature);
			pupilModel = Model.get("derpyEye.obj", null);
			tailModel = Model.get("derpyTail.obj", tailArmature);
			hairModel = Model.get("derpyHair.obj", hairArmature);
			bagModel = Model.get("bag.obj", armature);
		}
	}

	@Override
	public void step()
	{
		// key 'I': spawn a target at a random direction around the player
		if (IOH.checkKeyPressed(KeyEvent.VK_I))
		{
			// This picks a random angle, so the target lands on a circle of radius 128 around the
			// player and 128 units above it.
			double d = 2 * Math.PI * Math.random();
			double h = 128 * Math.cos(d), v = -128 * Math.sin(d);
			new AttackTarget(pos.clone().add(h, v, 128));
		}
		stepIO();
		super.step();

		stepWaterFX();

		// hair and tail stuff
		stepHairTailUpdate();
		stepHairTailCollisions();

		stepEyeHeadRotation();
	}

	private void stepWaterFX()
	{
		float f;
		// f is the splash intensity. Swimming adds speed/4 and a sine that follows the animation
		// frame. Out of water it is the speed of Player.me over 12, minus a height term. For
		// example, at speed 24 and at waterZ the result is 2 - 0.5 = 1.5. At 320 or more above the
		// water the height term is capped at 3, so f is 0 and the sound is muted.
		if (state == SWIM)
			f = 0.7f + (float) speed.len() / 4 + 0.3f * (float) Math.sin(Math.PI * 4 * (frame - 681) / 29);
		else
			f = (float) Calc.limit(me.speed.len() / 12 - Calc.limit(0.5 + (float) (pos.p[2] - waterZ) / 128, 0, 3), 0, 3);
		if (f > 0)
		{
			// For f = 1.5, volume is 0.1875 and frequency is 1.0.
			Audio.volume("water", Calc.limit(f / 8, 0, 1));
			Audio.frequency("water", 0.5 + f / 3);

			// A swimming player gets a quarter-strength particle and no surface splash. Otherwise
			// the water surface splashes at strength f/3 with 15f drops.
			if (state == SWIM)
				f = f / 4;
			else
				Water.me.splash(pos.p[0], pos.p[1], 0, f / 3, (int) (15 * f));

			// The particle is spawned only on steps where Scene.fourstage is 0.
			if (Scene.fourstage == 0)
			{
				SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + (state == SWIM ? 0 : 20) + 20 * f));
				i.duration = 45;
				i.slowness = 8;
				i.maxAlpha = 0.1f * f;
				// A random sign on the target scale mirrors some splashes.
				i.targetScale = f * (float) Math.signum(Math.random() - 0.5);
				i.yScaleMultiplier = 1.25f;
				i.yScale = i.xScale;
				// The particle inherits half the player's velocity plus an upward push of 1.
				i.speed.add(me.speed, 0.5).add(0, 0, 1);
				i.color = GFX.WHITE.clone();
			}
		} else
			Audio.volume("water", 0);
	}

	@Override
	public void setState(int newState)
	{
		// This tests the state being left, before super.setState replaces it. Leaving ROLL
		// blocks flapping for 8 time units.
		if (state == ROLL)
			flapDisabler = 8;
		super.setState(newState);

		if (state != FLY && state != JUMP)
			flapGauge = FLAP_GAUGE_MAX;

		// This runs even when JUMP is set again while already jumping.
		if (state == JUMP)
			spaceWasReleased = false;

		// Each state change while attacking searches for a target again; any other state drops the
		// target.
		if (isAttacking())
			findTarget();
		else
			target = null;

	}

	/*
	 * This does two things. First, it searches for pressed buttons and sets requestX flags accordingly.
	 * It also eliminates latency by pre-emptively changing some variables BEFORE the state change has been made.
	 */
	protected void stepIO()
	{
		// first determine requestJump (space)
		if (controls)
			requestJump = IOH.checkKeyPressed(KeyEvent.VK_SPACE);

		// record release for fliers
		if (isInAir() && controls)
			if (!IOH.checkKey(KeyEvent.VK_SPACE))
				spaceWasReleased = true;

		// ------------------------------------------------------------------------------------------------------------
		// responsive changes to rotations on tap
		if (controls)
			if (state == FLY)
			{ // in flight
				// Turn acceleration grows with speed. For example, at speed 24 it is 2 × 0.008 ×
				// Main.time. The roll line reads dRoll and targetVector as the previous call left
				// them, because both are recomputed further down.
				double tAcc = (1 + speed.len() / 24) * 0.008 * Main.time;
				roll += Main.time * Calc.limit(dRoll - Calc.limit(IOH.mouseH * 3, -1, 1) / 2 - targetVector.dot(vY) / 3, -1, 1) * tAcc;
				pitch -= Main.time * Calc.limit(IOH.mouseV * 1.5, -1, 1) * tAcc;
				yaw -= Main.time * Calc.limit(IOH.mouseH * 3, -1, 1) * tAcc;
				if (flapping)
					requestFlapping = canFly && IOH.checkKey(KeyEvent.VK_SPACE) && flapGauge >= 1 && flapDisabler == 0;
				else
					requestFlapping = canFly && IOH.checkKey(KeyEvent.VK_SPACE) && !flapping && flapGauge >= 1 && flapDisabler == 0;
			} else if (state == JUMP)
			{
				requestFlapping = canFly && IOH.checkKey(KeyEvent.VK_SPACE) && spaceWasReleased && flapDisabler == 0 && flapGauge >= 1;
			} else
				requestFlapping = false;

		// ------------------------------------------------------------------------------------------------------------
		// attack and dodge (left and right mouse buttons)
		lastLeftDown = leftDown;
		lastRightDown = rightDown;
		leftDown = controls && IOH.checkMouse(MouseEvent.BUTTON1);
		rightDown = controls && IOH.checkMouse(MouseEvent.BUTTON3);
		// Each timer restarts on the press edge and otherwise accumulates, including while the
		// button is up.
		if (leftDown && !lastLeftDown)
			lastLeftClickTimer = 0;
		else
			lastLeftClickTimer += (float) Main.time;
		if (rightDown && !lastRightDown)
			lastRightClickTimer = 0;
		else
			lastRightClickTimer += (float) Main.time;
		// A click counts on release. A hold long enough sets attackHold or dodgeHold instead,
		// unless the counter is -1.
		if (lastLeftDown && !leftDown && canAttack)
			attackNum++;
		if (lastRightDown && !rightDown && canAttack)
			dodgeNum++;
		if (leftDown && lastLeftClickTimer > ATTACK_HOLD_TIME && attackNum != -1 && canAttack)
			attackHold = true;
		if (rightDown && lastRightClickTimer > ATTACK_HOLD_TIME && dodgeNum != -1 && canAttack)
			dodgeHold = true;

		// ------------------------------------------------------------------------------------------------------------
		// now compute target direction (Q/E roll, WASD move)
		int h = 0;
		int v = 0;
		dRoll = 0;
		if (controls && IOH.checkKey(KeyEvent.VK_Q))
			dRoll++;
		if (controls && IOH.checkKey(KeyEvent.VK_E))
			dRoll--;
		if (controls && IOH.checkKey(KeyEvent.VK_A))
			h--;
		if (controls && IOH.checkKey(KeyEvent.VK_D))
			h++;
		if (controls && IOH.checkKey(KeyEvent.VK_W))
			v--;
		if (controls && IOH.checkKey(KeyEvent.VK_S))
			v++;

		// Diagonal input gives dist(1,1) ≈ 1.41, which is capped to 1 so diagonals are not faster.
		double targetIntensity = Calc.limit(Calc.dist(h, v), 0, 1);
		if (targetIntensity > 0)
		{
			V3D xV = x, yV = y;
			V3D zV = z;
			// obtain viewing direction (offset from the camera, flattened along zV)
			double c = zV.dot(pos.clone().sub(Camera.me.pos));
			// behold, projection formulas!
			V3D flatLookAt = pos.clone().sub(Camera.me.pos.clone().add(zV, c));
			// shift: slow down
			if (IOH.checkKey(KeyEvent.VK_SHIFT))
				targetIntensity *= (1 - Calc.limit(speed.sqLen() / 64, 0, 1));

			// The key direction angle is rotated by the signed angle between the pony's x axis and
			// the flattened view. The sign comes from which side of the camera's y axis xV points.
			double targetDirection = Calc.dir(0, 0, h, v) + Math.signum(xV.dot(Camera.me.y)) * xV.angle(flatLookAt);
			double j = Math.cos(targetDirection);
			double i = Math.sin(targetDirection);
			// The result lies in the pony's x/y plane, with length equal to targetIntensity.
			targetVector.set(xV).multiply(i).add(yV, j);
			targetVector.multiply(targetIntensity);
		} else if (controls)
			targetVector.set(0, 0, 0);
	}

	protected void stepHairTailUpdate()
	{
		hairMaster.setPositionData(0, (float) (headExt.currentPosition[0] + head.units[0][2] * 0.08), (float) (headExt.currentPosition[1] + head.units[1][2] * 0.08), (float) (headExt.currentPosition[2] + head.units[2][2] * 0.08));
		// The hair root follows headExt's orientation through its post matrix.
		hairMaster.copyPostMatrix(headExt.units);
		frontHair0.setRotationData(0, 10 + hairDir / 4, 0, 0);
		// The spring velocity is clamped before use, pulled back by hairDir/32 and damped by 5%.
		// The head-height kick is added last, so it is clamped on the next call. For example, a
		// head rise of 0.1 adds 0.8.
		if (hairDirSp > 1.6f)
			hairDirSp = 1.6f;
		else if (hairDirSp < -1.6f)
			hairDirSp = -1.6f;
		hairDirSp -= hairDir / 32;
		hairDirSp *= 0.95;
		hairDir += hairDirSp;
		hairDirSp += (headExt.currentPosition[2] - lastHairZ) * 8;
		lastHairZ = headExt.currentPosition[2];
		frontHair1.setRotationData(0, hairDir + 5, 0, 0);
		hairArmature.computeFrame(0, 1, false);

		// The first hair link is pinned each step to the world position of the hair root, which is
		// the armature offset times scale plus pos.
		hair[0].updatePosition(pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][2] * 0.08) * scale, pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][2] * 0.08) * scale, pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][2] * 0.08) * scale);
		// Links 1 to 3 get shrinking pushes along the head's y and z axes, scaled by Main.time;
		// links 4 and 5 move only through the chain.
		double a = 0.5 * Main.time;
		double b = -0.4 * Main.time;
		hair[1].speed.add(headExt.units[0][1] * a + headExt.units[0][2] * b, headExt.units[1][1] * a + headExt.units[1][2] * b, headExt.units[2][1] * a + headExt.units[2][2] * b);
		a = 0.2 * Main.time;
		b = -0.1 * Main.time;
		hair[2].speed.add(headExt.units[0][1] * a + headExt.units[0][2] * b, headExt.units[1][1] * a + headExt.units[1][2] * b, headExt.units[2][1] * a + headExt.units[2][2] * b);
		a = 0.1 * Main.time;
		hair[3].speed.add(headExt.units[0][1] * a, headExt.units[1][1] * a, headExt.units[2][1] * a);

		// tail
		a = 0.43;
		b = 0.14;
		tail[0].updatePosition(pos.p[0] + (hip.currentPosition[0] + hip.units[0][1] * a + hip.units[0][2] * b) * scale, pos.p[1] + (hip.currentPosition[1] + hip.units[1][1] * a + hip.units[1][2] * b) * scale, pos.p[2] + (hip.currentPosition[2] + hip.units[2][1] * a + hip.units[2][2] * b) * scale);
		a = 0.6 * Main.time;
		b = 1.4 * Main.time;
		tail[1].speed.add(hip.units[0][1] * a + hip.units[0][2] * b, hip.units[1][1] * a + hip.units[1][2] * b, hip.units[2][1] * a + hip.units[2][2] * b);
		a = 0.6 * Main.time;
		b = 0.6 * Main.time;
		tail[2].speed.add(hip.units[0][1] * a + hip.units[0][2] * b, hip.units[1][1] * a + hip.units[1][2] * b, hip.units[2][1] * a + hip.units[2][2] * b);
	}

	protected void stepHairTailCollisions()
	{
		// hair
		c1.set(pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -0.82 + headExt.units[0][2] * -0.15) * scale, pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -0.82 + headExt.units[1][2] * -0.15) * scale, pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -0.82 + headExt.units[2][2] * -0.15) * scale);
		c2.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.48 + crossBack.units[0][2] * -0.3) * scale, pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.48 + crossBack.units[1][2] * -0.3) * scale, pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.48 + crossBack.units[2][2] * -0.3) * scale);
		c3.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.3) * scale, pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.3) * scale, pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.3) * scale);
		c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.7 + crossBack.units[0][2] * 0.18) * scale, pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.7 + crossBack.units[1][2] * 0.18) * scale, pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.7 + crossBack.units[2][2] * 0.18) * scale);
		double r1 = 16, r2 = 10, r3 = 11, r4 = 9;
		for (int i = 1; i < hair.length; i++)
		{
			hair[i].collisionBall(c1, r1, speed, 0.5, false);
			hair[i].collisionBall(c2, r2, speed, 0.5, false);
			hair[i].collisionBall(c3, r3, speed, 0.5, false);
			hair[i].collisionBall(c4, r4, speed, 0.5, false);
		}

		// tail
		c1.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.75) * scale, pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.75) * scale, pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.75) * scale);
		c2.set(pos.p[0] + footL.currentPosition[0] * scale, pos.p[1] + footL.currentPosition[1] * scale, pos.p[2] + footL.currentPosition[2] * scale);
		c3.set(pos.p[0] + footR.currentPosition[0] * scale, pos.p[1] + footR.currentPosition[1] * scale, pos.p[2] + footR.currentPosition[2] * scale);
		c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.48 + crossBack.units[0][2] * -0.3) * scale, pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.48 + crossBack.units[1][2] * -0.3) * scale, pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.48 + crossBack.units[2][2] * -0.3) * scale);
		r1 = 12;
		r2 = 6;
		r3 = 6;
		r4 = 10;
		for (int i = 1; i < tail.length; i++)
		{
			tail[i].collisionBall(c1, r1, speed, 0.5, false);
			tail[i].collisionBall(c2, r2, speed, 0.5, false);
			tail[i].collisionBall(c3, r3, speed, 0.5, false);
			tail[i].collisionBall(c4, r4, speed, 0.5, false);
		}
	}

	protected void stepEyeHeadRotation()
	{
		V3D headUp = new V3D();
		V3D diffVector = new V3D();
		V3D flat = new V3D();

		// diffVector runs from the head to the camera.
		diffVector.set(Camera.me.pos).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
		// If the camera is not ahead along vX, the raw dot product being below 0.5, lookAt is
		// averaged toward a point offset sideways along the camera's sX and behind the body;
		// otherwise it is averaged toward the camera.
		if (diffVector.dot(vX) < 0.5)
			lookAt.makeAverage(c0.set(pos).add(Camera.me.sX, 160).add(-80 * back.units[0][1], -80 * back.units[1][1], -80 * back.units[2][1]).add(-80 * head.units[0][1], -80 * head.units[1][1], -80 * head.units[2][1]), 0.5);
		else
			lookAt.makeAverage(Camera.me.pos, 0.5);

		headUp.set(master.units[0][2], master.units[1][2], master.units[2][2]).normalize();
		diffVector.set(lookAt).add(pos, -1);
		double d = headUp.dot(diffVector);
		// flat is the lookAt offset projected onto the plane perpendicular to master's up axis.
		// diff is its angle from the body's forward direction (-back y), signed by side.
		flat.set(lookAt).add(headUp, -d).add(pos, -1);
		double diff = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]).angle(flat) * Math.signum(new V3D(-back.units[0][0], -back.units[1][0], -back.units[2][0]).dot(flat));
		if (state == JUMP || state == RUN)
			diff /= 1 + (speed.len()) / 2;
		// A turn past 1.48 radians forces a blink.
		if (Math.abs(headRotZ + diff / 2) > 1.48)
			blinkTimer = 2;
		if (state == ROLL || isAttacking() || state == FLY || state == EXTERNAL)
		{
			// In these states the head decays toward straight ahead. Otherwise it moves
			// Main.time/(5+Main.time) of the way toward -diff/2, for example 1/6 per step at
			// Main.time 1.
			headRotZ /= 1 + 0.1 * Main.time;
			if (state == ROLL)
				blinkTimer = 2;
		} else
			headRotZ = (float) ((headRotZ * 5 - diff * Main.time / 2) / (5 + Main.time));
		neck.usePostMatrix = true;
		// The neck and the head each get a z rotation of headRotZ/2.
		neck.postMatrix = Calc.makeZMatrix(headRotZ / 2);
		head.usePostMatrix = true;
		head.copyPostMatrix(neck.postMatrix);
		headUp.set(head.units[0][2], head.units[1][2], head.units[2][2]).normalize();
		lookAt(lookAt);

		if (appearance == MODEL_DERPY)
		{
			// These offsets are applied after lookAt, so they shift its eye angles for
			// MODEL_DERPY only.
			eyeAngleXL += 20;
			eyeAngleXR -= 5;
		}
	}

	@Override
	protected void stepCountersUpdate()
	{
		super.stepCountersUpdate();

		// d is the speed relative to the wind. For example, d = 48 with gndTimer 16 gives volume
		// 0.5/2 = 0.25 and frequency 1.5.
		double d = speed.distance(Main.wind);
		Audio.volume("wind", Calc.limit(d / 96, 0, 1) / (1 + gndTimer / 16f));
		Audio.frequency("wind", d / 32);

		// increase dodgegauge when not dodging
		if (dodgeGauge < DODGE_GAUGE_MAX)
		{
			// The dodge gauge refills by Main.time only while rollTime is not positive, and is
			// clamped once it reaches the maximum.
			if (rollTime <= 0)
				dodgeGauge += Main.time;
		} else
			dodgeGauge = DODGE_GAUGE_MAX;

		// flap disabler responsiveness (so the flap seems more responsive)
		if (flapDisabler > 0)
		{
			flapDisabler -= Main.time;
			if (flapDisabler < 0)
				flapDisabler = 0;
		}

		if (flapGauge < FLAP_GAUGE_MAX && !flapping)
		{
			// Refill happens only while not flapping. Right after a flap the accelerator is 1, so
			// one step at Main.time 1 adds about 0.05, about 20 steps per flap charge.
			flapAccelerator += (float) Main.time / 300f;
			flapGauge += flapAccelerator * (float) Main.time / 20f;
			if (flapGauge > FLAP_GAUGE_MAX)
				flapGauge = FLAP_GAUGE_MAX;
		}

		Audio.volume("skid", skidVol);
		// Skid pitch drops as its volume rises, down to 0.6 at skidVol 1.
		Audio.frequency("skid", 1 - skidVol * 0.4);
	}

	@Override
	public void endStep()
	{
		super.endStep();
		// The extra models follow the armatures only after super.endStep.
		tailModel.updateToArmature();
		hairModel.updateToArmature();
		if (bagModel != null)
			bagModel.updateToArmature();
	}

	@Override
	protected double accumulateDirChange(int max, int min)
	{
		double result = 0;
		// This sums the queue entries from max back down to min+1 steps before dirPointer,
		// wrapping through Calc.cyclic. For example, max 5 and min 2 sum the offsets 5, 4 and 3.
		// If max ≤ min the result is 0.
		for (int i = max; i > min; i--)
			result += dirChangeQueue[Calc.cyclic(dirPointer - i, dirChangeQueue.length)];

		return result;
	}

	@Override
	protected boolean isTurning()
	{
		// Only these four turn states count as turning.
		if (state == TURN180 || state == TURN105 || state == TURN45 || state == FASTTURN)
			return true;
		return false;
	}

	@Override
	protected void dash()
	{
		super.dash();
		flapDisabler = 15f;
	}

	@Override
	protected void flap(double dp)
	{
		super.flap(dp);
		// Each flap costs one gauge unit and restarts the refill from its slowest rate.
		flapGauge -= 1;
		flapAccelerator = 1;
	}

	@Override
	protected void splash(float f)
	{
		super.splash(f);
		// This adds a water-surface splash at strength 0.5f with 60f drops on top of the
		// superclass splash.
		Water.me.splash(pos.x(), pos.y(), 0, 0.5f * f, (int) (60 * f));
	}

	@Override
	protected void dodge(boolean forceBackwards)
	{
		super.dodge(forceBackwards);
		// A dodge empties the dodge gauge, which then refills in stepCountersUpdate.
		dodgeGauge = 0;
	}

	protected void findTarget()
	{
		// Only targets within 32 × scale are considered.
		double maxDistance = scale * 32;
		V3D targetV;
		// With no input, or in TURNKICK, targets are matched against the facing direction.
		if (targetVector.isZero() || state == TURNKICK)
			targetV = vX;
		else
			targetV = targetVector;

		AttackTarget[] targets = AttackTarget.getTargets();
		Entity best = target;
		// A current target starts with a 0.2 head start, so a new one must match better than 0.2
		// to replace it. Otherwise the current target is kept, even if it is now out of range.
		double bestMatch = best == null ? 0 : 0.2;

		for (int i = 0; i < targets.length; i++)
		{
			AttackTarget t = targets[i];
			double distance = pos.distance(t.pos);
			if (distance < maxDistance)
			{
				c0.set(t.pos).sub(pos).normalize();
				// match is the cosine to the direction times a linear falloff with distance. For
				// example, a target dead ahead at half range scores 0.5. Targets at 90° or more
				// never score above 0.
				double match = c0.dot(targetV) * (1 - distance / maxDistance);
				if (match > bestMatch)
				{
					best = t;
					bestMatch = match;
				}
			}
		}
		target = best;
	}

	@Override
	protected int impact(String boneName, double radius, float damage)
	{
		int hit = 0;

		Bone b = armature.getBone(boneName);
		// c0 becomes the named bone's world position; position aliases it rather than copying it.
		c0.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		V3D position = c0;

		AttackTarget[] targets = AttackTarget.getTargets();
		for (int i = 0; i < targets.length; i++)
		{
			AttackTarget t = targets[i];
			if (t.pos.distance(position) < radius + t.radius)
			{
				new Explosion(position.clone());
				// Each overlapping target is hit along vX, with damage²/3 as the third argument (3
				// for damage 3). The method returns the largest solidness among hit targets, or 0
				// if none.
				t.hit(damage, vX, damage * damage / 3);
				if (t.solidness > hit)
					hit = t.solidness;
			}
		}

		return hit;
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		if (target != null)
		{
			Camera c = Camera.me;

			gl.glDisable(GL2.GL_LIGHTING);
			gl.glPushMatrix();
			gl.glTranslated(target.pos.x(), target.pos.y(), target.pos.z());
			// The marker is turned about z to face the camera horizontally, then tilted by the
			// camera's elevation so it faces the camera. Lighting is off only while it is drawn.
			gl.glRotated(Calc.toDeg(Calc.dir(target.pos.x(), target.pos.y(), c.pos.x(), c.pos.y())) - 90, 0, 0, -1);
			gl.glRotated(-Calc.toDeg(Calc.dir(0, target.pos.z(), Calc.dist(target.pos.x(), target.pos.y(), c.pos.x(), c.pos.y()), c.pos.z())) - 90, -1, 0, 0);
			gl.glColor4fv(GFX.WHITE, 0);
			GFX.drawTexture(GFX.tex("targetMarker"), 0, 0, 0, 0, GFX.CENTER, -4, -4, angle);

			gl.glPopMatrix();
			gl.glEnable(GL2.GL_LIGHTING);
		}
		super.render();
	}

	
	@Override
	protected void extendModels(float f)
	{
		super.extendModels(f);
		// The extra models are extended by a fixed 0.05.
		tailModel.extendAlongNormals(0.05f);
		hairModel.extendAlongNormals(0.05f);
		if (bagModel != null)
			bagModel.extendAlongNormals(0.05f);
	}
	

	@Override
	protected void renderModels(boolean useMaterials)
	{
		super.renderModels(useMaterials);
		// The material flag is set on each extra model before it renders.
		hairModel.useMaterials = useMaterials;
		tailModel.useMaterials = useMaterials;
		if (bagModel != null)
			bagModel.useMaterials = useMaterials;
		
		tailModel.render();
		hairModel.render();
		if(bagModel!=null)
			bagModel.render();		
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// unregister model/armature
		hairModel.isInUse = false;
		tailModel.isInUse = false;
		if (bagModel != null)
			bagModel.isInUse = false;
		hairArmature.isInUse = false;
		tailArmature.isInUse = false;
	}

	public void stop()
	{
		requestFlapping = false;
		requestJump = false;
		targetVector.set(0, 0, 0);
		me.speed.set(0, 0, 0);
		// The inputs and speed are cleared first, so IDLE starts from rest.
		setState(IDLE);
		interp = 0;
	}

}
