/*
 * Simulates and draws a pony character whose integer state drives movement, a local facing frame
 * and a playhead into one joined skeletal animation. Each step runs physics, input handling, frame
 * rebuilding, state animation, automatic turn detection, bone posing, wing trails and counters in
 * that fixed order, and each stage reads what the previous one wrote. Input arrives as request
 * fields (targetVector, attackHold/attackNum, dodgeHold/dodgeNum, requestJump, requestFlapping)
 * that handling turns into state changes. Every transition goes through setState, which runs the
 * exit and entry side effects; ground attacks are table entries looked up by state number. endStep
 * pushes the pose into the meshes, and render draws a stencil shadow, the model, an outline and
 * the eyes.
 */
package game;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import game.derpy_branch.LineTrail;
import game.particles.Smoke;
import game.particles.Spark;
import game.particles.SpeedSplash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.MTL;
import graphics.Model;

import java.awt.Color;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.AttackState;
import mechanics.Entity;

public class Pony extends SphereEntity {
	// Fixed states
	
	public static final int MODEL_RAINBOWDASH = 0;
	/**
	 * Appearance ids; in the shown code the constructor uses them only to pick the outline colour,
	 * and any other value gets black.
	 */
	public static final int MODEL_DERPY = 1;
	
	/**
	 * Values stored in state. isTurning, isInAir and isAttacking group them, and GROUND_ATTACK_MIN
	 * up to GROUND_ATTACK_MIN + GROUND_ATTACK_NUM (16 to 31) are the numbers AttackState.get is
	 * queried with.
	 */
	public static final int IDLE = 0;
	public static final int TURN180 = 1;
	public static final int TURN105 = 2;
	public static final int TURN45 = 3;
	public static final int TROT = 4;
	public static final int RUN = 5;
	public static final int SKID = 6;
	public static final int SKIDSTAND = 7;
	public static final int JUMP = 8;
	public static final int FLY = 10;
	public static final int ROLL = 11;
	public static final int SWIM = 12;
	public static final int FASTTURN = 13;
	public static final int EXTERNAL = 14;
	// attacks = 16-31
	public static final int GROUND_ATTACK_MIN = 16;
	public static final int GROUND_ATTACK_NUM = 16;
	
	// Animation sections
	
	public static int[] sections = Armature.joinBVH("rainbowDash.bvh", "rainbowDashMove.bvh", "rainbowDashAttack.bvh", "derpyLetter.bvh");
	/**
	 * Literal frame numbers elsewhere (0, 90, 310, 681 and so on) are absolute indices into the
	 * joined animation, while attack and fast-turn frames are written as offsets from this value.
	 */
	public static int ATTACK_START_FRAME = sections[0]; // The position of the attacks in the global animation
	public static int DERPY_START_FRAME = sections[0] + sections[1];
	
	// Ground attack states (combos)
	public static final int TRIPLET_1 = GROUND_ATTACK_MIN;
	public static final int TRIPLET_2 = GROUND_ATTACK_MIN + 1;
	public static final int TRIPLET_3 = GROUND_ATTACK_MIN + 2;
	public static final int TURNKICK = GROUND_ATTACK_MIN + 3;
	public static final int FOLLOWUP_1 = GROUND_ATTACK_MIN + 4;
	public static final int FOLLOWUP_2 = GROUND_ATTACK_MIN + 5;
	public static final int FOLLOWUP_3 = GROUND_ATTACK_MIN + 6;
	public static final int LAUNCH = GROUND_ATTACK_MIN + 7;
	
	// Thresholds
	
	protected static final double SP_TROT_ENABLE = 2.0; // Speed conditions for transitions
	/**
	 * Enable and disable thresholds differ on purpose: trot starts above 2 and falls to IDLE below
	 * 1, run starts above 8 and falls back to trot below 7.5, so a speed hovering near one
	 * threshold does not flip states every step.
	 */
	protected static final double SP_TROT_DISABLE = 1.0;
	protected static final double SP_RUN_ENABLE = 8.0;
	protected static final double SP_RUN_DISABLE = 7.5;
	protected static final double SP_SKID_ENABLE = 16.0;
	protected static final double SP_TURN_DISABLE = 3.0;
	
	// Attack AI
	
	public static float FLAP_GAUGE_MAX = 5; // Available flaps before tiring
	/**
	 * dashTimer counts up from 0 after a dash and a new dash needs it back at exactly this value.
	 * A dash also needs flapGauge of at least 1, and flapGauge further scales flap speed and flap
	 * sound pitch.
	 */
	public static float DASH_GAUGE_MAX = 60;
	
	/**
	 * Dash timeline in time units after dash(): wings flap until 15, speed is damped by 0.97 per
	 * step from 8 to 28, a forward boost of 10 fires at 9, and damage and the rainbow trail run
	 * from 9 to 20.
	 */
	protected static final float DASH_FLAP_END = 15; // When the initial 1st flap ends
	protected static final float DASH_DAMAGE_BEGIN = 9; // When damage starts
	protected static final float DASH_DAMAGE_END = 20; // When damage ends
	/**
	 * Entering ROLL sets rollTime to this value; a dodge then overwrites it with DODGE_TIME_MAX.
	 */
	protected static final float ROLL_TIME_MAX = 30; // Used for rolling
	protected static final float DODGE_TIME_MAX = 15; // Upper bound on rolldodging time
	/**
	 * A tapped roll-dodge needs dodgeGauge equal to this value, while a dash needs only more than
	 * 8.
	 */
	public static final float DODGE_GAUGE_MAX = DODGE_TIME_MAX; // Gauge required to rolldodge
	
	// Per-step
	
	protected V3D lastZ; // Previous up vector, used to detect ground tilting
	/**
	 * Kept in 0..0.33 and used to scale lunges and dodge distance. normalLog is zeroed each step
	 * and raised only in collide, so in the air this is 0 and those pushes vanish; at the cap a
	 * dodge gets h = 12 * 0.33 * 3 = 11.88.
	 */
	protected double limitedNormalLog; // Clamped normalLog, used in performing special moves
	
	/**
	 * Each new trail segment joins the previous one's position; null means the next segment starts
	 * a fresh strip.
	 */
	protected LineTrail lastLineTrailR; // Used to make the rainbow effect and wings condensation trails
	protected LineTrail lastLineTrailL;
	LineTrail lastRainbowTrail;
	
	/**
	 * Facing frame used for animation and steering, kept apart from the entity's x, y, z that
	 * collide rewrites. vX points forward and vY is always rebuilt as vZ x vX.
	 */
	public V3D vX, vY, vZ;
	/**
	 * Last step's heading; stepAutoTURN compares vX against it and copies it back to cancel a
	 * sudden snap.
	 */
	protected V3D lastVX, lastVY;
	/**
	 * Last step's smoothed forward; its lateral change feeds dirChangeQueue.
	 */
	protected V3D lastSVX;
	
	/**
	 * Lagging copies of the facing frame, blended 25% toward vX/vY/vZ each step and used as the
	 * root bone's rotation, so the body turns smoothly.
	 */
	protected V3D sVX; // Smoothed versions
	protected V3D sVY;
	protected V3D sVZ;
	
	protected V3D lookAt;
		
	/**
	 * World units per model unit; with 16 the standard radius is 1.501 * 16 = 24.016.
	 */
	public float scale;
	
	protected int appearance;
	
	/**
	 * Radius used on the ground; in the air radius eases toward (1 + sp/64) times this.
	 */
	protected double stdRadius;
	
	/**
	 * Blend weight handed to armature.computeFrame. Several transitions drop it to 0 or 0.5 and
	 * stepModelWingUpdate raises it by Main.time/12 back to 1.
	 */
	public float interp; // Interpolation between animation frames
	public float wingInterp; // Used to make the wings interpolate on unfolding
	
	/**
	 * Scratch vectors reused by several methods (c0 holds the target direction, roll axis and
	 * heading delta in turn), so a value in one must not be relied on across calls.
	 */
	protected V3D c0, c1, c2, c3, c4; // Temporary vectors, used in step functions to reduce memory overhead
	/**
	 * Ring buffer of 16 per-step lateral heading changes; dirPointer is the next slot to write, so
	 * dirPointer-1 is the newest entry.
	 */
	protected double[] dirChangeQueue; // Used to determine turn inertia
	protected int dirPointer;
	
	/**
	 * Lowers hip and crossBack and raises feet and hands by depressBody/6 each.
	 */
	protected float depressBody; // Lowers the body towards the feet
	/**
	 * Fraction 0..1; wing bone scale is 0.5 + 0.3 * wingExtend, so 0.5 folded and 0.8 spread, and
	 * trails appear only above 0.01.
	 */
	protected float wingExtend; // Level of wing extension (both animation and size)
	/**
	 * Counts down while positive; -0x80 is a marker that the roll has started rising, and the
	 * counter update leaves it alone because it only decrements positive values.
	 */
	protected float rollTime; // Remaining roll time
	protected boolean dodgeRoll;
	protected float dodgeGauge; // Used to determine when to rolldodge
	/**
	 * Axis of the per-step rotation applied to the root bone during ROLL.
	 */
	protected float[] rollAxis;
	protected float rollAmount;
	/**
	 * Water surface height; SWIM starts once pos is more than 10 below it and falling.
	 */
	public double waterZ;
	
	/**
	 * Desired movement direction, zero when there is no input. Dot > 0.5 against vX means within
	 * about 60 degrees of facing.
	 */
	protected V3D targetVector;
	protected double dRoll;
	
	protected boolean requestFlapping; // 'Requests' to the animation system to flap the wings
	protected boolean requestJump; // Just like flapping, requests a jump
	
	/**
	 * Extra turns applied to the facing frame only while gnd is 0, divided by 1.08 each step, and
	 * zeroed whenever grounded.
	 */
	protected float pitch, roll, yaw;
	/**
	 * Leaky running sum of how much the input points forward while flying; it bends the legs back
	 * and tilts the wings.
	 */
	protected float forwardValue;
	
	/**
	 * gnd from the previous step; gnd == 1 with lastGnd == 0 marks the first step of a landing.
	 */
	public float lastGnd; // When landing, used to determine perching on ground and animations
	/**
	 * Rises while gnd is 1 (capped near 8) and falls while airborne; a jump needs more than 3, so
	 * a freshly landed pony cannot jump at once.
	 */
	protected float gndTimer; // How much the player was on the ground consistently
	protected boolean attackHold, dodgeHold; // If the attack or dodge button is pressed
	/**
	 * Queued taps. -1 marks a count already consumed by a move; resetAttackControls leaves -1
	 * alone but clears positive counts to 0.
	 */
	protected int attackNum, dodgeNum; // Number of combo hits before executing the move
	
	// Per-model constants
	
	public Armature armature;
	/**
	 * Separate skeleton for the wings; every wing-related path checks it for null.
	 */
	public Armature wingArmature;
	
	protected Model model;
	protected Model wingModel;
	protected Model blinkModel;
	protected Model pupilModel;
	/**
	 * Bones looked up once in the constructor and reused every step.
	 */
	protected Bone hip, crossBack, back, neck;
	protected Bone master, shoulderL, shoulderR;
	protected Bone footL, footR, handL, handR, head, headExt;
	protected Bone wingL, wingR, wingNull;
	
	// Further information
	
	protected float lastAttackEndTimer; // When was the last attack made
	/**
	 * lastAttack is recorded by setState on leaving an attack state, which also zeroes
	 * lastAttackEndTimer; combo choice checks whether that timer is under or over 10.
	 */
	protected int lastAttack; // What was it
	protected float dashTimer;
	/**
	 * While non-null, vX is turned 5% per step toward it during attacks.
	 */
	protected Entity target; // Pointer to target enemy. Mainly used to turn towards enemies mid-attack
	
	// State-specific
	
	protected boolean idle;
	/**
	 * Current state id; change it only through setState so entry and exit actions run.
	 */
	protected int state;
	/**
	 * Float playhead into the joined animation; lastFrame is its value from the previous step,
	 * which framePassed uses to fire sounds once per crossing.
	 */
	public float frame;
	public float lastFrame;
	/**
	 * Frame in the wing skeleton. A flap starts at 26, wraps from 32 back by 29 to 3, plays its
	 * sound at 5, lifts between 7 and 16 and may stop at 20.
	 */
	public float wingFrame;
	protected boolean flapping;
	public float flapGauge;
	/**
	 * Counts down; below 3 the closed-eye mesh replaces the eyes, and when negative it refills by
	 * a random 75..150.
	 */
	public float blinkTimer;
	protected float eyeAngleXL, eyeAngleXR;
	protected float eyeAngleZL, eyeAngleZR;
	protected float headRotZ;
	/**
	 * Passed to computeFrame to swap the leading leg; turns also use it to pick the side.
	 */
	public boolean mirror; // Used to switch between leading leg in cantering
	/**
	 * Set to 1 while turning and decays by Main.time/30 after, so for about 30 time units a turn
	 * in place also needs only 60 degrees.
	 */
	protected float wasTurning;
	/**
	 * Angle between targetVector and vX, 0 when there is no input.
	 */
	protected double dirDiff;
	/**
	 * Smoothed skid intensity; it gates skid sound and smoke, and decays when not skidding or
	 * idle.
	 */
	protected float skidVol;
	
	protected float[] outlineColor;
	
	static {
		// Registers one AttackState per ground attack so AttackState.get(state) finds it by the
		// number in the second argument. Frame arguments match the ATTACK_START_FRAME offsets
		// checked in stepStates (FollowUp1 spans 98..121 and is checked at +105..+117). Triplet1
		// and Triplet2 name the next triplet as follow-ups, as do FollowUp1 and FollowUp2; the
		// third of each chain and TurnKick name only IDLE.
		new AttackState("Triplet1", TRIPLET_1, 1, 0, 10, 10, 15, 18, "Finger.L", 16, 1, IDLE, TRIPLET_2, TRIPLET_2, true, true);
		new AttackState("Triplet2", TRIPLET_2, 1, 19, 26, 27, 32, 35, "Finger.R", 32, 1, IDLE, TRIPLET_3, TRIPLET_3, true, true);
		new AttackState("Triplet3", TRIPLET_3, 1, 36, 52, 63, 63, 64, "HeadExt", 32, 3, IDLE, IDLE, IDLE, true, true);
		new AttackState("TurnKick", TURNKICK, 1, 65, 87, 96, 96, 96, "Toe.R", 32, 6, IDLE, IDLE, IDLE, false, false);
		new AttackState("FollowUp1", FOLLOWUP_1, 1, 98, 108, 109, 117, 121, "Finger.R", 16, 1.5f, IDLE, FOLLOWUP_2, FOLLOWUP_2, false, true);
		new AttackState("FollowUp2", FOLLOWUP_2, 1, 129, 136, 137, 146, 149, "Finger.L", 24, 1.5f, IDLE, FOLLOWUP_3, FOLLOWUP_3, false, true);
		new AttackState("FollowUp3", FOLLOWUP_3, 1, 150, 160, 168, 168, 169, "Finger.L", 32, 3, IDLE, IDLE, IDLE, false, true);
		// Launch has no impact bone and names JUMP for every follow-up; stepStates turns that JUMP
		// into a spring jump.
		new AttackState("Launch", LAUNCH, 1, 170, -1, 185, 185, 185, null, 0, 0, JUMP, JUMP, JUMP, false, false);
	}
	
	/**
	 * Starts in TROT with the facing, smoothed and previous frames all copied from the entity
	 * axes, full gauges, and a root bone rebased so the armature can be computed at frame 0.
	 */
	public Pony(V3D pos, int appearance) {
		super(pos);
		this.appearance = appearance;
		this.setDepth(Integer.MAX_VALUE - 10000);
		if (appearance == MODEL_RAINBOWDASH) {
			this.outlineColor = new float[] {0.05f, 0.07f, 0.09f, 1};
		} else if (appearance == MODEL_DERPY) {
			this.outlineColor = new float[] {0.09f, 0.08f, 0.07f, 1};
		} else {
			this.outlineColor = new float[] {0, 0, 0, 1};
		}
		this.scale = 16;
		// 1.501 * 16 = 24.016 world units.
		this.stdRadius = 1.501 * this.scale;
		this.radius = this.stdRadius;
		this.limitedNormalLog = 0;
		this.dirPointer = 0;
		this.vX = this.x.clone();
		this.vY = this.y.clone();
		this.vZ = this.z.clone();
		this.sVX = this.vX.clone();
		this.sVY = this.vY.clone();
		this.sVZ = this.vZ.clone();
		this.lastVX = this.vX.clone();
		this.lastVY = this.vY.clone();
		this.lastSVX = this.sVX.clone();
		this.lastZ = this.z.clone();
		this.lastLineTrailL = null;
		this.lastLineTrailR = null;
		this.lastRainbowTrail = null;
		this.idle = true;
		this.wasTurning = 0;
		this.dashTimer = DASH_GAUGE_MAX;
		this.dodgeGauge = DODGE_GAUGE_MAX;
		this.depressBody = 0;
		this.wingExtend = 0;
		this.wingFrame = 1;
		this.wingInterp = 1;
		this.flapGauge = FLAP_GAUGE_MAX;
		this.flapping = false;
		this.requestFlapping = false;
		this.pitch = 0;
		this.roll = 0;
		this.yaw = 0;
		this.forwardValue = 0;
		this.state = TROT;
		this.interp = 1;
		this.eyeAngleXL = 0;
		this.eyeAngleXR = 0;
		this.eyeAngleZL = 0;
		this.eyeAngleZR = 0;
		this.headRotZ = 0;
		this.rollTime = 0;
		this.rollAxis = null;
		this.rollAmount = 0;
		this.dodgeRoll = false;
		this.blinkTimer = 60;
		this.targetVector = new V3D();
		this.lookAt = new V3D();
		this.c0 = new V3D();
		this.c1 = new V3D();
		this.c2 = new V3D();
		this.c3 = new V3D();
		this.c4 = new V3D();
		// Must run before any bone lookup because it assigns armature and the models. An override
		// called here runs before a subclass's own field initialisers, as Java does for
		// constructors.
		this.loadModels();
		this.master = this.armature.getBone("IK.Master");
		// The root bone's post-matrix is where the facing frame, and during rolls the roll
		// rotation, is applied.
		this.master.usePostMatrix = true;
		// Adjust the root movement
		for (int i = 0; i < this.armature.frames; ++i) {
			// Rebases root motion frame by frame: the rest offset is removed, then any vertical
			// component is moved off the root onto its direct children. For a root Y of 0.3 the
			// root gets 0 and each child gets +0.3, so the root carries only horizontal motion.
			this.master.setPositionData(i, this.master.getX(i) - this.master.offsetFromParent[0], this.master.getY(i) - this.master.offsetFromParent[1], this.master.getZ(i) - this.master.offsetFromParent[2]);
			float dy = this.master.getY(i);
			if (dy != 0) {
				this.master.setPositionData(i, this.master.getX(i), 0, this.master.getZ(i));
				for (int j = 0; j < this.armature.bones.length; ++j) {
					Bone b = this.armature.bones[j];
					if (b.parent == this.master) {
						b.setPositionData(i, b.getX(i), b.getY(i) + dy, b.getZ(i));
					}
				}
			}
		}
		// Cache the bones
		this.hip = this.armature.getBone("Hip");
		// Spine and limb bones used for bending, post-offsets, smoke direction and the shadow
		// centre.
		this.crossBack = this.armature.getBone("CrossBack");
		this.back = this.armature.getBone("Back");
		this.neck = this.armature.getBone("Neck");
		this.footL = this.armature.getBone("Foot.L");
		this.footR = this.armature.getBone("Foot.R");
		this.handL = this.armature.getBone("Hand.L");
		this.handR = this.armature.getBone("Hand.R");
		this.shoulderL = this.armature.getBone("Shoulder.L");
		this.shoulderR = this.armature.getBone("Shoulder.R");
		this.head = this.armature.getBone("Head");
		this.headExt = this.armature.getBone("HeadExt");
		
		if (this.wingArmature != null) {
			this.wingL = this.wingArmature.getBone("Bone0.L");
			// Frame 0's wing position becomes the base offset; each step then adds half the
			// shoulder's motion on top of it.
			this.wingL.offsetFromParent[0] = this.wingL.getX(0);
			this.wingL.offsetFromParent[1] = this.wingL.getY(0);
			this.wingL.offsetFromParent[2] = this.wingL.getZ(0);
			this.wingR = this.wingArmature.getBone("Bone0.R");
			this.wingR.offsetFromParent[0] = this.wingR.getX(0);
			this.wingR.offsetFromParent[1] = this.wingR.getY(0);
			this.wingR.offsetFromParent[2] = this.wingR.getZ(0);
			this.wingNull = this.wingArmature.getBone("WingNull");
			this.wingNull.usePostMatrix = true;
			this.wingNull.mirrorPosition = false;
			// Poses the wings once so their bones hold positions before the first step.
			this.wingArmature.computeFrame(0, 1, false);
		}
		this.frame = 0;
		this.lastFrame = this.frame;
		// Computes frame 0 so bone units and positions exist before the first step, since setState
		// and clop read back.units.
		this.armature.computeFrame((int)this.frame, 1, false);
		this.dirChangeQueue = new double[16];
		for (int i = 0; i < this.dirChangeQueue.length; ++i) {
			this.dirChangeQueue[i] = 0;
		}
	}
	
	// Logic
	
	public void step() {
		// The order matters. stepPhysics sets dirDiff and limitedNormalLog that handling reads;
		// handling changes state and speed; the coordinate pass rebuilds the facing from speed;
		// stepStates advances frames; auto-turn compares vX with lastVX before the counter pass
		// overwrites lastVX; and posing uses the smoothed frame built earlier.
		super.step();
		this.stepPhysics();
		this.stepHandling();
		this.stepCoordinateSystem();
		this.stepStates();
		this.stepAutoTURN();
		this.stepModelWingUpdate();
		this.stepCondenseLines();
		this.stepCountersUpdate();
	}
	
	/**
	 * Turns the request fields into state changes and velocity. A held dodge is checked first,
	 * then a tapped dodge, then attacks, jump, loss of ground, steering, and finally air roll.
	 */
	protected void stepHandling() {
		if (this.dodgeHold) {
			// Dash from RUN or JUMP needs a flap available, a fully refilled dash timer and
			// dodgeGauge above 8. Otherwise the held dodge becomes LAUNCH when an attack could
			// start facing the input, or a mid-air dash from FLY when the wing cycle is near its
			// start or end.
			if ((this.state == RUN || this.state == JUMP) && this.flapGauge >= 1 && this.dashTimer == DASH_GAUGE_MAX && this.dodgeGauge > 8) {
				this.dash();
				this.dodgeHold = false;
				// -1 stops the same press from being read again, since resetAttackControls keeps
				// -1.
				this.dodgeNum = -1;
			} else {
				if (this.canInitiateAttack() && (this.targetVector.isZero() || this.targetVector.dot(this.vX) > 0.5)) {
					this.setState(LAUNCH);
					this.dodgeHold = false;
					this.dodgeNum = -1;
				} else if (this.state == FLY && (this.wingFrame < 2 || this.wingFrame > 18) && this.flapGauge >= 1 && this.dashTimer == DASH_GAUGE_MAX) {
					this.setState(JUMP);
					this.dash();
					this.dodgeHold = false;
					this.dodgeNum = -1;
				}
			}
		} else if (this.dodgeNum > 0 &&
				this.dodgeGauge == DODGE_GAUGE_MAX &&
				((this.state >= GROUND_ATTACK_MIN &&
				this.state < GROUND_ATTACK_MIN + GROUND_ATTACK_NUM &&
				AttackState.get(this.state) != null &&
				AttackState.get(this.state).canDodge) ||
				((this.state == IDLE || this.state == TROT || this.isTurning() ||
				(this.state == RUN && this.speed.len() < SP_RUN_ENABLE * 2)) && this.gnd == 1))) {
			// TODO: Differentiate between run and non-run? (make rundodge limited in movement)
			this.dodge(false);
			// A tapped dodge rolls away only with a full dodgeGauge, either from an attack whose
			// AttackState allows dodging, or on the ground from IDLE, TROT, a turn, or RUN below
			// 16. All queued input is then dropped.
			this.resetAttackControls();
		}
		// A held attack starts TURNKICK. A tap starts FOLLOWUP_1 if TURNKICK, TRIPLET_2 or
		// TRIPLET_3 ended less than 10 time units ago, or when standing IDLE more than 10 after
		// the last attack, and TRIPLET_1 otherwise; trotting with no recent attack gives
		// TRIPLET_1.
		if (this.canInitiateAttack()) {
			if (this.attackHold) {
				this.setState(TURNKICK);
				this.attackHold = false;
				this.attackNum = -1;
			} else if (this.attackNum > 0) {
				double fDot = this.targetVector.dot(this.vX);
				// With input more than about 60 degrees off facing, the tap stays queued until the
				// pony has turned.
				if (fDot > 0.5 || this.targetVector.isZero()) {
					if ((this.lastAttack == TURNKICK ||
						this.lastAttack == TRIPLET_3 ||
						this.lastAttack == TRIPLET_2) &&
						this.lastAttackEndTimer < 10) {
						this.setState(FOLLOWUP_1);
					} else if (this.state == IDLE && this.lastAttackEndTimer > 10) {
						this.setState(FOLLOWUP_1);
					} else {
						this.setState(TRIPLET_1);
					}
					--this.attackNum;
				}
			}
		} else if (!this.isAttacking()) {
			// Taps made while no attack can start or run, such as in the air, are discarded.
			this.resetAttackControls();
		}
		AttackState current = AttackState.get(this.state);
		// Adds 7 along the surface normal and moves by the new speed at once, and sets gnd to 0 so
		// this step is not still counted as grounded.
		if (!this.isInAir() && this.requestJump && this.gndTimer > 3 && // Jump
			this.state != ROLL && (current == null || current.canJump)) {
			this.setState(JUMP);
			this.clop(2);
			this.speed.add(this.z, 7);
			this.pos.add(this.speed);
			this.gnd = 0;
		}
		double sp = this.speed.len();
		// gnd decays 0.1 per time unit after contact, so about 10 time units without contact
		// switch ground states to JUMP; ROLL, SWIM and EXTERNAL keep their own handling.
		if (this.gnd == 0 && !this.isInAir() && this.state != ROLL && this.state != SWIM && this.state != EXTERNAL) {
			this.setState(JUMP);
		}
		// Steering applies only when idle, meaning the current animation accepts control.
		if (this.idle && !this.targetVector.isZero() && this.state != EXTERNAL) {
			if (this.state == SWIM) { // Maneuvers during swimming
				// Acceleration falls with speed: at sp = 8 it is half of 0.8 * Main.time.
				this.speed.add(this.targetVector, 0.8 * Main.time / (1 + sp / 8));
			} else if (this.state == JUMP) { // Maneuvers while jumping
				this.speed.add(this.targetVector, 0.3 * Main.time);
			} else if (this.state == FLY) { // Maneuvers while flying
				// Both pushes are renormalised back to the old speed sp, so they only redirect the
				// flight. Steering weight is sp/48 (0.33 at sp 16), and a second push along vX
				// grows with the square of forward airspeed.
				sp = this.speed.len();
				double fDot = this.targetVector.dot(this.vX);
				double sDot = this.speed.clone().sub(Main.wind).dot(this.vX);
				this.speed.add(this.targetVector, sp * Main.time / 48);
				this.speed.add(this.vX, Math.pow(sDot / 16.5, 2) * Main.time);
				this.speed.multiply(sp / this.speed.len());
				// Input pointing behind while moving forward brakes, because fDot is negative
				// here.
				if (fDot < 0 && sDot > 0) {
					this.speed.add(this.vX, fDot * Math.pow(sDot / 24, 2) * Main.time);
				}
				this.forwardValue += Main.time * fDot;
				// Leaky average: the decay grows with speed, so forwardValue settles faster when
				// fast.
				this.forwardValue /= 1 + Main.time * (0.05 + sp / 32.0);
			} else { // Maneuvers while grounded
				// Turns in place only at speed 3 or less, and only when the input is at least 45 +
				// 25*sp degrees off (45 at rest, 70 at sp 1), unless a turn just ended and the
				// angle is under 60.
				if (!(sp > SP_TURN_DISABLE) &&
					!(Math.abs(this.dirDiff) < Calc.toRad(45 + sp * 25)) &&
					!(Math.abs(this.dirDiff) < Calc.toRad(60) && this.wasTurning > 0)) {
					if (!this.isTurning()) {
						this.idle = false;
						// Chooses which side the turn animation plays toward from the lateral sign
						// of vX minus the target.
						this.mirror = Math.signum(this.vX.clone().sub(this.targetVector).dot(this.vY)) > 0;
						if (Math.abs(this.dirDiff) < Calc.toRad(80)) {
							this.setState(TURN45);
						} else if (Math.abs(this.dirDiff) > Calc.toRad(150)) {
							this.setState(FASTTURN);
						} else {
							this.setState(TURN105);
						}
					}
				} else {
					// Trot
					double acc = 0.75 * Math.pow(Math.max(0.4, -this.z.dot(this.gravity.clone().normalize())), 2);
					// Base grip is 0.75 * max(0.4, up against gravity)^2, so flat ground gives
					// 0.75 and steep walls 0.12, plus up to 0.66 from contact strength; Main.time
					// is applied twice. Below sp 2 the push blends from along vX toward the input
					// (half each at sp 1).
					acc += 0.66 * Math.pow(Calc.limit(this.normalLog * 1.4, 0.0, 1.0), 1.5);
					acc *= 0.6 * Main.time;
					this.speed.add(this.vX, acc * Main.time * Math.max(0, 1 - sp / SP_TROT_ENABLE) * this.targetVector.len());
					this.speed.add(this.targetVector, acc * Main.time * Math.min(1, sp / SP_TROT_ENABLE));
					if (this.state != RUN && this.state != TROT) {
						// Clears the spine-bend history and starts the trot cycle from frame 0
						// with the default lead leg.
						this.resetDirQueue();
						this.setState(TROT);
						this.clop(1);
						this.frame = 0;
						this.mirror = false;
					}
				}
			}
		}
		if (this.gnd == 0) {
			if (this.state == FLY) {
				// In flight the lateral pull of gravity is clamped to +-0.1 and roll relaxes by a
				// sixteenth each step; when jumping the pull is unclamped.
				this.roll += (Calc.limit(this.gravity.dot(this.y), -0.1, 0.1) * 0.05 - this.roll / 16) * Main.time; // Roll
			} else {
				this.roll += this.gravity.dot(this.y) * 0.1 * Main.time; // Roll
			}
		} else {
			// Grounded steps drop all extra rotation so landing always starts level.
			this.pitch = 0;
			this.roll = 0;
			this.yaw = 0;
		}
	}
	/**
	 * Per-step forces independent of input: clamps, radius changes, speed cap, drag and water
	 * entry.
	 */
	private void stepPhysics() {
		this.limitedNormalLog = Calc.limit(this.normalLog, 0.0, 0.33);
		if (this.targetVector.isZero()) {
			this.dirDiff = 0;
		} else {
			this.dirDiff = this.targetVector.angle(this.vX);
		}
		// Used by getDistTolerance; at sp 12 the tolerance is 2.
		this.distTolerance = this.speed.len() / 6;
		// Air friction
		double sp = this.speed.len();
		if (this.isInAir()) {
			// Eases the collision radius toward the speed-grown target at weight
			// Main.time/(7+Main.time); at sp 32 the target is 1.5 * 24.016, about 36.
			this.radius = (this.radius * 7 + Main.time * ((1 + sp / 64) * this.stdRadius)) / (7 + Main.time);
		} else {
			this.radius = this.stdRadius;
		}
		// Caps the step's displacement at the sphere's diameter; at standard radius the cap is
		// 48.03.
		if (sp > this.radius * 2) {
			this.speed.multiply(this.radius * 2 / sp);
		}
		double airForce;
		if (this.state == SWIM) {
			airForce = this.speed.sqDistance(Main.wind) * Main.airResistance * 8;
		} else if (this.state == FLY) {
			// Flight drag is strong on the airspeed component along vZ and weak overall, so motion
			// across the wing plane is resisted most.
			airForce = Math.pow(this.speed.clone().sub(Main.wind).dot(this.vZ), 2) * Main.airResistance * 8 + this.speed.sqDistance(Main.wind) * Main.airResistance / 32;
		} else {
			airForce = this.speed.sqDistance(Main.wind) * Main.airResistance;
		}
		// Drag pulls speed toward wind velocity rather than toward zero.
		this.speed.accelerateTowards(Main.wind, airForce * Main.time * Main.time);
		if (this.pos.p[2] < this.waterZ - 10 && this.speed.p[2] < 0) {
			this.setState(SWIM);
		}
	}
	/**
	 * Plays a splash scaled by f (volume 0.2..1, pitch 0.9..1.1) and spawns a spray 10 above the
	 * water.
	 */
	protected void splash(float f) { // f is the intensity
		String s = "splash";
		Audio.volume(s, 0.2 + 0.8 * f);
		Audio.frequency(s, 0.9 + 0.2 * f);
		Audio.play(s);
		SpeedSplash i;
		i = new SpeedSplash(new V3D(this.pos.x(), this.pos.y(), this.waterZ + 10));
		i.duration = 60;
		i.slowness = 8;
		i.maxAlpha = 1 * f;
		// The random sign may mirror the sprite.
		i.targetScale = (1 + f) * (float)Math.signum(Math.random() - 0.5);
		i.yScaleMultiplier = 1.5f;
		i.yScale = i.xScale;
		i.speed.p[2] += 4;
		// Halves vertical speed and moves a third of the way to the water surface so the entry is
		// cushioned.
		this.speed.p[2] /= 2;
		this.pos.p[2] = (this.pos.p[2] * 2 + this.waterZ) / 3;
	}
	
	/**
	 * Advances the animation playhead and runs timed effects for the current state. It handles the
	 * dash timeline, wing folding, swimming, attacks and rolls first, then flight or ground
	 * animation, then in-place turns.
	 */
	protected void stepStates() {
		double sp = this.speed.len();
		if (this.state != SKID && this.state != IDLE) {
			// Skid intensity fades except while skidding or standing, where it is recomputed.
			this.skidVol /= 1 + Main.time / 4;
		}
		// Dash timers
		if (this.dashTimer < DASH_GAUGE_MAX) {
			float prev = this.dashTimer;
			this.dashTimer += Main.time;
			// Damps speed from 8 to 28 after a dash so the burst fades.
			if (this.dashTimer >= 8 && this.dashTimer < DASH_FLAP_END + 13) {
				this.speed.multiply(0.97);
			}
			// Stops the dash flap once its window closes.
			if (prev < DASH_FLAP_END && this.dashTimer >= DASH_FLAP_END) {
				this.wingInterp = 1;
				this.wingFrame = 1;
			}
			if (prev < DASH_DAMAGE_BEGIN && this.dashTimer >= DASH_DAMAGE_BEGIN) {
				speed.add(vX, 10);
				Audio.play("whoosh3");
			}
			if (this.dashTimer > DASH_DAMAGE_BEGIN && this.dashTimer < DASH_DAMAGE_END) {
				// Hue runs from 1 to 0 across the damage window: at dashTimer 14.5, f = 1 - 5.5/11
				// = 0.5.
				this.rainbowLine(1 - (this.dashTimer - DASH_DAMAGE_BEGIN) / (DASH_DAMAGE_END - DASH_DAMAGE_BEGIN));
				int hit = this.impact("HeadExt", 48, 3);
				// A hit bounces the pony back with a forced dodge and jumps the timer to the end
				// of the window, so one dash hits once.
				if (hit > 0) {
					this.dodge(true);
					this.dashTimer = DASH_DAMAGE_END;
				}
			} else {
				this.lastRainbowTrail = null;
			}
			// TODO: Add auras and particles
		} else {
			// Snaps overshoot to exactly the maximum, since dashing checks equality.
			this.dashTimer = DASH_GAUGE_MAX;
			this.lastRainbowTrail = null;
		}
		// Handle wings
		if (this.state != FLY && this.dashTimer >= DASH_FLAP_END) {
			// Shrink back wings more slowly if not flying
			if (this.wingExtend > 0) {
				// Folds about 1/10 per time unit, so fully spread wings close in roughly 10 time
				// units.
				this.wingExtend -= Main.time / 10;
			} else {
				this.wingExtend = 0;
			}
		}
		// Swimming & splashing handling
		if (this.state == SWIM) {
			// Swim cycle speed is 0.5 + sp/12; frames loop from 710 back by 29, inside 681..709.
			float f = (float)(Main.time * (0.5 + sp / 12));
			this.frame += f;
			if (this.frame >= 710) {
				this.frame += -29;
			}
			// Caps the blend by stroke speed: at rest f = 0.5 gives a cap of 0.75, and at sp 6
			// with Main.time 1 the cap is 1.
			f = 0.5f + 0.5f * f;
			if (f > 1) {
				f = 1;
			}
			if (this.interp > f) {
				this.interp = f;
			}
			if (this.gnd == 1) {
				this.land();
			}
		}
		
		if (this.isAttacking()) {
			// Sections and counters
			AttackState current = AttackState.get(this.state);
			// Playhead advances at the attack's own rate.
			this.frame += current.frameSpeed * Main.time;
			if (this.target != null) {
				this.c0.set(this.target.pos).sub(this.pos).normalize();
				// Turns the facing toward the target and rebuilds vY to keep the frame orthogonal.
				this.vX.accelerateTowards(this.c0, 0.05);
				this.vY.setCross(this.vZ, this.vX);
			}
			// Lose speed when doing attacks
			if (this.frame < current.startFrame + 10 && this.state < TRIPLET_3) {
				// Only TRIPLET_1 and TRIPLET_2 are below TRIPLET_3. Forward speed is pulled toward
				// 2 at up to 0.198 of the gap, and not at all in the air.
				this.speed.add(this.vX, (2 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 / 5);
			}
			// Trot control triplet 1
			if (this.state == TRIPLET_1) {
				// Sounds are tied to frame crossings through framePassed, so each fires once even
				// when a step jumps several frames.
				if (this.framePassed(ATTACK_START_FRAME + 11) ||
					this.framePassed(ATTACK_START_FRAME + 14)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 17)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 6)) {
					this.whoosh(1);
				}
			}
			// Trot control triplet 2
			if (this.state == TRIPLET_2) {
				if (this.framePassed(ATTACK_START_FRAME + 19)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 25)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 33)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 24)) {
					this.whoosh(1);
				}
			}
			// Trot control triplet 3
			if (this.state == TRIPLET_3) {
				// A one-frame lunge toward forward speed 4, and closed eyes (blinkTimer 2 is below
				// 3) for ten frames.
				if (this.frame >= current.startFrame + 12 &&
					this.frame < current.startFrame + 13) {
					this.speed.add(this.vX, (4 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 * Main.time);
				}
				if (this.frame >= current.startFrame + 10 &&
					this.frame < current.startFrame + 20) {
					this.blinkTimer = 2;
				}
				if (this.framePassed(ATTACK_START_FRAME + 44)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 58)) {
					this.clop(2);
				}
				if (this.framePassed(ATTACK_START_FRAME + 61)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 50)) {
					this.whoosh(2);
				}
			}
			// Attack controls for turn kick
			if (this.state == TURNKICK) {
				// Drives toward forward speed 3 during the spin.
				if (this.frame >= current.startFrame + 9 &&
					this.frame < current.startFrame + 30) {
					this.speed.add(this.vX, (3 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 * Main.time / 5);
				}
				if (this.framePassed(ATTACK_START_FRAME + 67)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 75) ||
					this.framePassed(ATTACK_START_FRAME + 90)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 95)) {
					this.clop(2);
				}
				if (this.framePassed(ATTACK_START_FRAME + 85)) {
					this.whoosh(2);
				}
			}
			if (this.state == FOLLOWUP_1) {
				if (this.frame > ATTACK_START_FRAME + 106 && this.frame < ATTACK_START_FRAME + 110) {
					this.speed.add(this.vX, (2 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 / 4);
				}
				if (this.framePassed(ATTACK_START_FRAME + 115) ||
					this.framePassed(ATTACK_START_FRAME + 117)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 110)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 105)) {
					this.whoosh(0);
				}
			}
			if (this.state == FOLLOWUP_2) {
				if (this.frame < ATTACK_START_FRAME + 136) {
					this.speed.add(this.vX, (2 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 / 3);
				}
				if (this.framePassed(ATTACK_START_FRAME + 129) ||
					this.framePassed(ATTACK_START_FRAME + 144) ||
					this.framePassed(ATTACK_START_FRAME + 146)) {
					this.clop(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 135)) {
					this.clop(0);
				}
				if (this.framePassed(ATTACK_START_FRAME + 134)) {
					this.whoosh(0);
				}
			}
			if (this.state == FOLLOWUP_3) {
				if (this.frame < ATTACK_START_FRAME + 160) {
					this.speed.add(this.vX, (2 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 / 5);
				}
				if (this.framePassed(ATTACK_START_FRAME + 161)) {
					this.clop(2);
				}
				if (this.framePassed(ATTACK_START_FRAME + 158)) {
					this.whoosh(1);
				}
				if (this.framePassed(ATTACK_START_FRAME + 160)) {
					this.whoosh(2);
				}
			}
			if (this.state == LAUNCH) {
				if (this.frame < ATTACK_START_FRAME + 178) {
					// Blends dashTimer linearly toward full from the start frame to +178; halfway
					// (d = 0.5) it is the average of its value and 60. dash() at +178 then
					// restarts the timer.
					float d = (this.frame - current.startFrame) / (ATTACK_START_FRAME + 178 - current.startFrame);
					this.dashTimer = this.dashTimer * (1 - d) + DASH_GAUGE_MAX * d;
				}
				// After the dash starts, forward speed is pulled toward 8.
				if (this.frame > ATTACK_START_FRAME + 180) {
					this.speed.add(this.vX, (8 - this.speed.dot(this.vX)) * this.limitedNormalLog * 3 / 2);
				}
				if (this.framePassed(ATTACK_START_FRAME + 178)) {
					this.dash();
				}
			}
			if (this.framePassed((int)current.impactFrame)) {
				// An attack with no follow-up drops queued input at impact so it does not start a
				// new combo.
				if (current.targetState_hold == IDLE && current.targetState_tap == IDLE && current.targetState_nop == IDLE) {
					this.resetAttackControls();
				}
				if (current.impactBone != null) {
					this.impact(current.impactBone, current.blastRadius, current.damage);
				}
			}
			// From idleFrame on, steering and new input apply again.
			if (this.frame >= current.idleFrame) {
				this.idle = true;
			}
			if (this.frame >= current.endFrame) {
				// At endFrame the attack always moves to its no-input follow-up.
				this.setState(current.targetState_nop);
			} else if (this.framePassed((int)current.switchFrame)) {
				// At switchFrame a queued tap chains to the tap follow-up, using one tap unless
				// that follow-up is IDLE; a held button chains to the hold follow-up and marks the
				// hold consumed.
				if (this.attackNum > 0) {
					this.setState(current.targetState_tap);
					if (this.state != IDLE) {
						--this.attackNum;
					}
				} else if (this.attackHold) {
					this.setState(current.targetState_hold);
					if (this.state != IDLE) {
						this.attackHold = false;
						this.attackNum = -1;
					}
				} else if (current.targetState_nop == IDLE && (current.targetState_tap != IDLE || current.targetState_nop != IDLE)) {
					// For an attack ending in IDLE that would chain on a tap, having no input at
					// the switch frame drops anything queued after it.
					this.resetAttackControls();
				}
			}
			// Spring jumps
			if (this.state == JUMP) {
				// Reached when LAUNCH has just switched to JUMP in this same step: adds an upward
				// kick, moves at once and leaves the ground.
				this.clop(2);
				this.speed.add(this.z, 2);
				this.pos.add(this.speed);
				this.gnd = 0;
				this.interp = 0;
			}
		} else
		// Roll handling
		if (this.state == ROLL) {
			if (this.dodgeRoll) {
				// A dodge roll bleeds 8% of speed per step instead of being driven by ground
				// contact.
				this.speed.multiply(0.92);
			} else {
				// Rolls about the axis perpendicular to motion in the ground plane.
				this.rollAxis = this.c0.setCross(this.z, this.speed).normalize().toFloat();
				// Roll performance
				if (this.gnd == 0) {
					this.rollAmount = 0.5f + (float)sp / 100;
					this.skidVol /= 1 + Main.time * 0.2;
				} else {
					// Rolls like a wheel, angle = distance / radius: at sp 24 and radius 24.016
					// that is about 1 radian per time unit.
					this.rollAmount = (float)(sp / this.radius);
					if (this.lastGnd == 0) {
						this.clop(2);
						Audio.play("skid");
					}
					this.skidVol = (float)((this.skidVol * 3f + Calc.limit(0.25 + this.speed.sqLen() / 1024, 0, 1) * Main.time) / (3 + Main.time));
					Smoke i = new Smoke(this.pos.clone().add(this.vZ, -this.radius * 0.75));
					i.duration = 10;
					i.maxAlpha = 0.15f;
					i.speed.add(this.speed, 0.25).add(this.back.units[0][1], this.back.units[1][1], this.back.units[2][1]);
					i.color = GFX.GRAY.clone();
				}
			}
			// Rotates the root bone's post-matrix; frame 310 stops stepModelWingUpdate from
			// overwriting it, so the rotation builds up over the roll.
			float[][] rollMatrix = Calc.makeEulerMatrix(this.rollAxis, this.rollAmount * (float)Main.time);
			Calc.matrixMultiply3OptLast(rollMatrix, this.master.postMatrix);
			// The root's up axis after this step's rotation, used to judge whether the body is
			// upright enough to stand.
			float[] futureZ = new float[3];
			futureZ[0] = this.master.units[0][2];
			futureZ[1] = this.master.units[1][2];
			futureZ[2] = this.master.units[2][2];
			futureZ = Calc.rotationMatrixPostMultiply(rollMatrix, futureZ);
			if (this.rollTime != -0x80) {
				// Holds the roll pose until rising begins.
				this.frame = 310;
			}
			this.idle = false;
			boolean riseCondition;
			if (this.dodgeRoll) {
				riseCondition = this.rollTime <= 0;
			} else {
				// A normal roll rises when slow on ground late in the roll, or when time runs out,
				// and only when upright enough: dot above 0 in the air, or above -1.2 + sp/4 on
				// ground (-0.7 at sp 2). From sp 8.8 the threshold reaches 1, which no dot
				// exceeds, so a fast ground roll keeps rolling.
				riseCondition = ((sp < SP_RUN_ENABLE && this.gnd > 0 && this.rollTime < 7) ||
						this.rollTime <= 0) &&
						this.z.dot(this.c1.set(futureZ[0], futureZ[1], futureZ[2])) > (this.gnd == 0 ? 0 : -1.2 + sp / 4);
			}
			if (this.rollTime == -0x80 || riseCondition) {
				// Once rising starts it continues each step, advancing from 310 toward 314.
				this.rollTime = -0x80;
				this.interp = 1;
				this.frame += Main.time;
				if (this.frame > 314 || this.gnd == 0) {
					if (this.gnd == 0) {
						// In the air the new facing is the root's current orientation; model -Y is
						// forward.
						this.vZ.set(this.master.units[0][2], this.master.units[1][2], this.master.units[2][2]);
						this.vY.set(this.master.units[0][0], this.master.units[1][0], this.master.units[2][0]);
						this.vX.set(-this.master.units[0][1], -this.master.units[1][1], -this.master.units[2][1]);
						this.sVZ.set(this.vZ);
						this.setState(JUMP);
					} else {
						// On ground, up snaps back to the surface normal and forward is
						// re-orthogonalised against it.
						this.vZ = this.z;
						this.vX.set(-this.master.units[0][1], -this.master.units[1][1], -this.master.units[2][1]);
						this.vY.setCross(this.vZ, this.vX);
						this.vX.setCross(this.vY, this.vZ);
						this.setState(IDLE);
					}
					// Syncs the smoothed and previous frames so the body does not lerp back and
					// auto-turn does not read the jump as a 30-degree turn.
					this.sVX.set(this.vX);
					this.sVY.set(this.vY);
					this.lastVX.set(this.vX);
					this.lastVY.set(this.vY);
					this.lastSVX.set(this.vX);
				}
			}
		}
		// Wings handling (and related bone stretch)
		if (this.state == FLY || this.dashTimer < DASH_FLAP_END) {
			// Spreads wings at weight Main.time/(1+Main.time), half the gap per step at Main.time
			// 1.
			this.wingExtend = (float)((this.wingExtend * 1 + Main.time) / (1 + Main.time));
			// Start moving wings
			if (this.flapping) {
				float prevWingFrame = this.wingFrame;
				// During a dash the speed factor is 0.8 + 5/8 = 1.425, the same as a full flap
				// gauge; an empty gauge gives 0.8. A sine on the cycle phase varies the rate by
				// +-0.25.
				double mult = 0.8 + (this.dashTimer < DASH_FLAP_END ? 5 : this.flapGauge) / 8;
				this.wingFrame += Main.time * mult * (1.5 + 0.25 * Math.sin((this.wingFrame - 3) * 2 * Math.PI / 29));
				// At frame 20 the flap ends and resets to frame 1 unless flight is still being
				// requested.
				if (prevWingFrame < 20 && this.wingFrame >= 20) {
					if (this.requestFlapping && this.state == FLY) {
						// Continue flapping
					} else {
						this.flapping = false;
						this.wingFrame = 1;
						this.wingInterp = 0.5f;
					}
				}
				if (this.wingFrame >= 7 && this.wingFrame <= 16) {
					// Lift over frames 7..16 follows a sine hump peaking near 11.5, directed along
					// up bent 75% toward the input.
					V3D accTarget = this.vZ.clone().add(this.targetVector, 0.75).normalize();
					this.speed.add(accTarget, Main.time * mult * 1.1 * Math.sin((this.wingFrame - 7) * Math.PI / 9));
				}
				if (this.wingFrame >= 32) {
					// Past frame 31 the cycle wraps by 29. Setting prevWingFrame to 0 lets the flap
					// sound at frame 5 trigger again.
					this.wingFrame -= 29;
					prevWingFrame = 0;
				}
				if (prevWingFrame < 5 && this.wingFrame >= 5) {
					this.flap(0.95 + 0.025 * this.flapGauge);
				}
			} else if (this.requestFlapping) {
				// Starts at 26 so the cycle wraps to 3 and reaches the sound at 5 and the lift
				// window next.
				this.flapping = true;
				this.wingFrame = 26;
				this.wingInterp = 0.5f;
			}
		} else {
			this.flapping = false;
		}
		// Handling of related states
		if (this.isInAir()) {
			// State-dependent frame and model manipulation
			if (this.state == JUMP) {
				// Rising at vertical speed 5 gives frame 439, falling at -5 gives 499, clamped to
				// 438..528.
				this.frame = (float)Calc.limit(469 - this.speed.z() * 6, 438, 528);
			} else if (this.state == FLY) {
				// Forward airspeed 10 gives frame 645, clamped to 620..680.
				this.frame = (float)Calc.limit(625 + this.speed.dot(this.vX) * 2, 620, 680);
				// Legs trail backward, swing sideways with roll and lift with forwardValue; one
				// matrix is shared by all four limbs.
				double dx = 4;
				double dy = this.roll * 8;
				double dz = -this.forwardValue / 2;
				this.footL.usePostMatrix = true;
				Calc.makeXYZMatrixOpt((float)Calc.dir(0, 0, Calc.dist(dx, dy), dz), (float)-Calc.dir(0, 0, dx, dy), 0, false, this.footL.postMatrix);
				this.footR.usePostMatrix = true;
				this.footR.copyPostMatrix(this.footL.postMatrix);
				this.handL.usePostMatrix = true;
				this.handL.copyPostMatrix(this.footL.postMatrix);
				this.handR.usePostMatrix = true;
				this.handR.copyPostMatrix(this.footL.postMatrix);
				if (this.wingArmature != null) {
					this.wingR.usePostMatrix = true;
					// Wing tilt follows pitch, roll, yaw and forwardValue, with roll and yaw
					// mirrored between wings. When gliding, each wing also twists by the clamped
					// vertical airspeed, with opposite signs.
					Calc.makeXYZMatrixOpt(-this.pitch * 12 + this.roll * 3 + this.yaw * 3 + this.forwardValue / 10,
							this.flapping ? 0 : (float)Calc.limit(-this.speed.clone().sub(Main.wind).dot(this.vZ) * 0.06, -1, 1),
							0, false, this.wingR.postMatrix);
					this.wingL.usePostMatrix = true;
					Calc.makeXYZMatrixOpt(-this.pitch * 12 - this.roll * 3 - this.yaw * 3 + this.forwardValue / 10,
							this.flapping ? 0 : (float)Calc.limit( this.speed.clone().sub(Main.wind).dot(this.vZ) * 0.06, -1, 1),
							0, false, this.wingL.postMatrix);
				}
				this.hip.usePostMatrix = true;
				this.crossBack.usePostMatrix = true;
				// Bends the spine into turns with lag: hip rotates by heading change from 7 to 12
				// steps ago, crossBack by minus the latest six.
				double d = this.accumulateDirChange(12, 6);
				float cz = (float)Math.cos(d);
				float sz = (float)-Math.sin(d);
				this.hip.usePostMatrix = true;
				this.hip.postMatrix = new float[][] {
					{cz, -sz, 0},
					{sz, cz, 0},
					{ 0,   0, 1},
				};
				d = -this.accumulateDirChange(6, 0);
				cz = (float)Math.cos(d);
				sz = (float)-Math.sin(d);
				this.crossBack.usePostMatrix = true;
				this.crossBack.postMatrix = new float[][] {
					{cz, -sz, 0},
					{sz, cz, 0},
					{ 0,   0, 1},
				};
			}
			// Land on ground
			if (this.gnd == 1) {
				// Touching ground ends JUMP or FLY, while a flap request in the air switches to
				// FLY.
				this.land();
			} else if (this.requestFlapping) {
				this.setState(FLY);
			}
		} else {
			// Ground-dependent animations and sounds
			if (this.state == IDLE) {
				this.frame = 0;
				float v = this.skidVol;
				// Skid intensity eases toward speed/20; crossing 0.17 plays the skid sound once.
				this.skidVol = (float)((this.skidVol * 3f + Calc.limit(this.speed.len() / 20, 0, 1) * Main.time) / (3 + Main.time));
				if (v < 0.17 && this.skidVol >= 0.17) {
					Audio.play("skid");
				}
				if (this.skidVol >= 0.17) {
					Smoke i = new Smoke(this.pos.clone().add(this.vZ, -this.radius * 0.75));
					i.duration = 15;
					i.maxAlpha = (this.skidVol - 0.25f) / 2;
					i.speed.add(this.speed, 0.25).add(this.back.units[0][1], this.back.units[1][1], this.back.units[2][1]);
					i.color = GFX.GRAY.clone();
				}
			} else if (this.state == SKIDSTAND) {
				// Stand-up clip 375..405; control returns at 393.
				this.frame += Main.time * 1.6;
				if (this.frame >= 393) {
					this.idle = true;
				}
				if (this.frame >= 405) {
					this.setState(IDLE);
					this.frame = 0;
					this.resetDirQueue();
				}
				if (this.framePassed(380) || this.framePassed(384) || this.framePassed(388) || this.framePassed(390)) {
					this.clop(1);
				}
			} else if (this.state == SKID) {
				// Two skid loops: entries below 406 loop 345..374, and entries from 406 play to
				// 436 then join the first loop. Only the first loop can rise.
				boolean canRise = false;
				if (this.frame <= 405) {
					this.frame += Main.time * 2;
					if (this.frame >= 345) {
						canRise = true;
					}
					if (this.frame >= 375) {
						this.frame -= 30;
					}
					if (this.framePassed(339)) {
						this.clop(2);
						this.skidVol = 0;
						Audio.play("skid");
					}
					if (this.frame >= 339) {
						this.skidVol = (float)((this.skidVol * 3f + Calc.limit(0.5 + this.speed.sqLen() / 256, 0, 1) * Main.time) / (3 + Main.time));
						Smoke i = new Smoke(this.pos.clone().add(this.vZ, -this.radius * 0.75));
						i.duration = 15;
						i.maxAlpha = 0.2f;
						i.speed.add(this.speed, 0.25).add(this.back.units[0][1], this.back.units[1][1], this.back.units[2][1]);
						i.color = GFX.GRAY.clone();
					}
				} else {
					this.frame += Main.time * 2;
					if (this.frame >= 436) {
						this.frame = 345 + this.frame - 436;
					}
					if (this.framePassed(409) || this.framePassed(413) || this.framePassed(416) || this.framePassed(419)) {
						this.clop(1);
					}
					if (this.framePassed(434)) {
						this.clop(2);
						this.skidVol = 0;
						Audio.play("skid");
					}
				}
				if (canRise) {
					// Rising brakes 10% per step; it returns to TROT at frame 290 when the input
					// is within 90 degrees at 2..7.5, or when attack is held under 4.75, and
					// stands up below 1 before frame 375.
					this.speed.multiply(0.9);
					sp = this.speed.len();
					if ((Math.abs(this.dirDiff) < Calc.toRad(90) && sp > SP_TROT_ENABLE && sp < SP_RUN_DISABLE) ||
						(this.attackHold && sp < 4.75)) {
						this.idle = true;
						this.setState(TROT);
						this.interp = 0.5f;
						this.frame = 290;
					} else if (sp < 1 && this.frame < 375) {
						this.setState(SKIDSTAND);
						this.frame = 375;
						this.interp = 0.5f;
						this.idle = false;
					}
				}
			} else if (this.state == TROT || this.state == RUN) {
				if (this.state == TROT) {
					// Trot sub-clips by range: 290+ rejoins the loop at 45 from skid rise, 200+
					// rejoins at 30 from run, 90..137 rejoins at 30 from run end, and below 90 is
					// the main loop 31..58, eased toward 30 while under it.
					if (this.frame >= 290) {
						this.frame += Main.time * (0.4 + sp / 4);
						if (this.frame >= 305) {
							this.frame += -260;
							this.clop(1);
						}
						if (this.framePassed(300) || this.framePassed(302)) {
							this.clop(1);
						}
					} else if (this.frame >= 200) {
						this.frame += Main.time * (0.35 + sp / 5);
						if (this.frame >= 225) {
							this.frame += -195;
							this.clop(2);
						}
						if (this.framePassed(209) || this.framePassed(212) ||
							this.framePassed(214) || this.framePassed(216)) {
							this.clop(1);
						}
					} else if (this.frame >= 90) {
						this.frame += Main.time * (0.35 + sp / 5);
						if (this.frame >= 138) {
							this.frame += -108;
						}
						if (this.framePassed(134) || this.framePassed(137)) {
							this.clop(2);
						}
					} else {
						this.frame += Main.time * (sp / 2.7);
						if (this.frame < 30) {
							this.frame += Main.time * (30 - this.frame) / 90;
						}
						if (this.frame >= 59) {
							this.frame -= 28;
							this.clop(2);
						}
						// Above 8 the trot becomes a run; frames under 45 skip 14 ahead with the
						// lead leg flipped so the gait phase matches the run clip.
						if (sp > SP_RUN_ENABLE) {
							if (this.frame < 45) {
								this.frame += 14;
								this.mirror = !this.mirror;
							}
							this.interp = 1;
							this.setState(RUN);
						}
						if (this.framePassed(15) || this.framePassed(30) || this.framePassed(44)) {
							this.clop(2);
						}
					}
				} else {
					// Run clip: 45..72 then a jump of 28 into the 100..119 loop (73 becomes 101),
					// wrapping from 120 back by 30.
					this.frame += Main.time * (1 + sp / 8);
					if (this.frame > 72 && this.frame < 90) {
						this.frame += 28;
					}
					if (this.frame >= 120) {
						this.frame -= 30;
					}
					// Slowing below 7.5 maps the run phase into a trot transition: 90..103 to
					// 119..129, and 104..117 to 207..216. Example: run frame 97 gives 119 +
					// 7*10/13, about 124.4.
					if (sp < SP_RUN_DISABLE && this.frame >= 90) {
						if (this.frame <= 103) {
							this.frame = 119 + (this.frame - 90) * 10 / 13;
						} else if (this.frame < 118) {
							this.frame = 207 + Math.max(0, (this.frame - 104) * 9 / 14);
						}
						this.setState(TROT);
					} else if (this.frame > 90 && Math.abs(this.dirDiff) > Calc.toRad(120) && sp > SP_SKID_ENABLE && this.z.dot(gravity) < -0.25) {
						// Break after runs
						this.setState(SKID);
						if (this.frame < 105) {
							this.frame = 315 + this.frame - 90;
						} else {
							this.frame = 406 + this.frame - 105;
						}
					}
					if (this.framePassed(64) || this.framePassed(107)) {
						this.clop(2);
					}
					if (this.framePassed(77) || this.framePassed(82) ||
						this.framePassed(85) || this.framePassed(88) ||
						this.framePassed(111) || this.framePassed(114) || this.framePassed(117)) {
						this.clop(1);
					}
				}
				if (this.state == RUN || this.state == TROT) {
					this.hip.usePostMatrix = true;
					this.crossBack.usePostMatrix = true;
					double d = this.accumulateDirChange(12, 6);
					float cz = (float)Math.cos(d);
					float sz = (float)-Math.sin(d);
					this.hip.usePostMatrix = true;
					this.hip.postMatrix = new float[][] {
						{cz, -sz, 0},
						{sz, cz, 0},
						{ 0,   0, 1},
					};
					d = -this.accumulateDirChange(6, 0);
					cz = (float)Math.cos(d);
					sz = (float)-Math.sin(d);
					this.crossBack.usePostMatrix = true;
					this.crossBack.postMatrix = new float[][] {
						{cz, -sz, 0},
						{sz, cz, 0},
						{ 0,   0, 1},
					};
					// Stops to IDLE only when slow and with no input.
					if (sp < SP_TROT_DISABLE && this.targetVector.isZero()) {
						this.setState(IDLE);
					}
				}
				// Above 3 the facing simply follows the entity axes set by collide.
				if (sp > 3) {
					this.vX.set(this.x);
					this.vY.set(this.y);
					this.vZ.set(this.z);
				}
			}
		}
		if (this.state == TURN180) {
			// Each in-place turn plays its own clip (TURN180 139..170, TURN105 171..190, TURN45
			// 191..204, FASTTURN +187..+201) at its own rate. Control returns a few frames early
			// and IDLE follows at the end.
			this.frame += Main.time * 1.5;
			if (this.frame > 162) {
				this.idle = true;
			}
			if (this.frame >= 170) {
				this.setState(IDLE);
			}
			if (this.framePassed(144) || this.framePassed(146) ||
				this.framePassed(148) || this.framePassed(150) ||
				this.framePassed(152) || this.framePassed(154) ||
				this.framePassed(156) || this.framePassed(158) ||
				this.framePassed(160) || this.framePassed(162) ||
				this.framePassed(164) || this.framePassed(166)) {
				this.clop(1);
			}
		} else if (this.state == FASTTURN) {
			this.frame += Main.time;
			if (this.frame > ATTACK_START_FRAME + 199) {
				this.idle = true;
			}
			if (this.frame >= ATTACK_START_FRAME + 201) {
				this.setState(IDLE);
			}
			if (this.framePassed(ATTACK_START_FRAME + 189) || this.framePassed(ATTACK_START_FRAME + 198)) {
				this.clop(2);
			}
		} else if (this.state == TURN105) {
			this.frame += Main.time * 1.4;
			if (this.frame > 184) {
				this.idle = true;
			}
			if (this.frame >= 190) {
				this.setState(IDLE);
			}
			if (this.framePassed(174) || this.framePassed(176) ||
				this.framePassed(178) || this.framePassed(180) ||
				this.framePassed(182) || this.framePassed(184) ||
				this.framePassed(186) || this.framePassed(188)) {
				this.clop(1);
			}
		} else if (this.state == TURN45) {
			this.frame += Main.time * 1.3;
			if (this.frame > 199) {
				this.idle = true;
			}
			if (this.frame >= 204) {
				this.setState(IDLE);
			}
			if (this.framePassed(195) || this.framePassed(197) ||
				this.framePassed(199) || this.framePassed(201)) {
				this.clop(1);
			}
		}
	}
	
	/**
	 * Clears queued input while keeping the -1 consumed markers.
	 */
	protected void resetAttackControls() {
		if (this.attackNum != -1) {
			this.attackNum = 0;
		}
		if (this.dodgeNum != -1) {
			this.dodgeNum = 0;
		}
		this.attackHold = false;
		this.dodgeHold = false;
	}

	/**
	 * Bookkeeping at the end of every step: timers, turn memory, heading history, blink, ground
	 * state and the saved previous frame.
	 */
	protected void stepCountersUpdate() {
		this.lastAttackEndTimer += Main.time;
		if (this.rollTime > 0) {
			this.rollTime -= Main.time;
		}
		if (this.isTurning()) {
			this.wasTurning = 1;
		} else if (this.wasTurning > 0) {
			this.wasTurning -= Main.time / 30;
		} else {
			this.wasTurning = 0;
		}
		// Cleared here so collide can add fresh impact from this point on.
		this.normalLog = 0;
		// Stores the sideways part of this step's smoothed heading change, halved and scaled by
		// Main.time, then advances the write slot with wraparound.
		this.dirChangeQueue[this.dirPointer] = this.c0.set(this.sVX).sub(this.lastSVX).dot(this.vY) * 0.5 * Main.time;
		++this.dirPointer;
		if (this.dirPointer >= this.dirChangeQueue.length) {
			this.dirPointer -= this.dirChangeQueue.length;
		}
		this.blinkTimer -= Main.time;
		if (this.blinkTimer < 0) {
			this.blinkTimer += 75 + (float)(Math.random() * 75);
		}
		// Remember last frame and gnd value
		this.lastFrame = this.frame;
		// Saved before gnd decays so the next step can spot a fresh landing.
		this.lastGnd = this.gnd;
		if (this.gnd == 1 && this.gndTimer < 8) {
			this.gndTimer += Main.time;
		}
		if (this.gnd > 0) {
			// gnd fades from 1 over about 10 time units, so brief bumps do not count as leaving
			// the ground.
			this.gnd -= 0.1 * Main.time;
		} else {
			this.gnd = 0;
			if (this.gndTimer > 0) {
				this.gndTimer -= Main.time;
			}
		}
		// Handle previous position vectors
		this.lastZ.set(this.z);
		// Saved for next step's turn detection and heading delta.
		this.lastVX.set(this.vX);
		this.lastVY.set(this.vY);
		this.lastSVX.set(this.sVX);
	}

	/**
	 * Builds the skeleton pose from the playhead, adding layered blends for falling, swimming and
	 * sharp running turns, then poses the wings.
	 */
	protected void stepModelWingUpdate() {
		double sp = this.speed.len();
		// Columns map model X to vY, model Y to -vX and model Z to vZ, so the model faces its -Y
		// axis. Frame 310 is skipped to keep the roll rotation.
		if (this.frame != 310) {
			this.master.postMatrix = new float[][] {
				{(float)this.sVY.x(), (float)-this.sVX.x(), (float)this.sVZ.x()},
				{(float)this.sVY.y(), (float)-this.sVX.y(), (float)this.sVZ.y()},
				{(float)this.sVY.z(), (float)-this.sVX.z(), (float)this.sVZ.z()},
			};
		}
		// Handle other interpolation values
		if (this.state == JUMP) {
			// JUMP blends in fast, halfway per step at Main.time 1; other states rise by 1/12 per
			// time unit.
			this.interp = (float)((this.interp + Main.time) / (1 + Main.time));
		} else if (this.interp < 1) {
			this.interp += Main.time / 12;
		} else {
			this.interp = 1;
		}
		// Flight is capped just under full weight.
		if (this.state == FLY && this.interp > 0.80f) {
			this.interp = 0.85f;
		}
		if (this.wingInterp < 1) {
			this.wingInterp += Main.time / 12;
		} else {
			this.wingInterp = 1;
		}
		// Body depression
		int m = 6;
		// Body depression split evenly: trunk down and limbs up by depressBody/6.
		this.crossBack.usePostOffset = true;
		this.crossBack.postOffset = new float[] {0, 0, -this.depressBody / m};
		this.hip.usePostOffset = true;
		this.hip.postOffset = new float[] {0, 0, -this.depressBody / m};
		this.armature.getBone("Foot.L").usePostOffset = true;
		this.armature.getBone("Foot.L").postOffset = new float[] {0, 0, this.depressBody / m};
		this.armature.getBone("Foot.R").usePostOffset = true;
		this.armature.getBone("Foot.R").postOffset = new float[] {0, 0, this.depressBody / m};
		this.armature.getBone("Hand.L").usePostOffset = true;
		this.armature.getBone("Hand.L").postOffset = new float[] {0, 0, this.depressBody / m};
		this.armature.getBone("Hand.R").usePostOffset = true;
		this.armature.getBone("Hand.R").postOffset = new float[] {0, 0, this.depressBody / m};
		this.armature.computeFrame((int)this.frame, this.interp, this.mirror);
		// HeadExt is then recomputed at full weight for this exact frame.
		this.headExt.compute((int)this.frame, 1, this.mirror);
		
		// Use second animation for fall
		if (this.state == JUMP) {
			// Fall clip 530..619 indexed by vertical speed, 4 per unit rising and 6 falling. The
			// weight is interp squared times sqrt(forward/12 clamped to 0..1), so forward 3 gives
			// half of interp squared.
			int tFrame = (int)Calc.limit(559 - this.speed.z() * (this.speed.z() > 0 ? 4 : 6),
					530, 619);
			float f = (float)(this.interp * this.interp * Math.pow(Calc.limit(this.speed.dot(this.vX) / 12, 0, 1), 0.5));
			this.armature.computeFrame(tFrame, f, this.mirror);
		}
		
		// Use second animation for swim
		if (this.state == SWIM) {
			// Mirrors the 681..709 swim loop at offset 31, blended in as forward speed passes 1.6.
			int tFrame = (int)(712 + this.frame - 681);
			float f = (float)(this.interp * this.interp * Math.pow(Calc.limit(this.speed.dot(this.vX) / 8 - 0.2, 0, 1), 0.5));
			this.armature.computeFrame(tFrame, f, this.mirror);
		}
		
		// Use sharpturn animation, if necessary
		if (this.state == RUN && this.frame >= 90 && this.frame <= 120 && sp > SP_RUN_ENABLE) {
			// Sharp-turn layer during the main run loop above run speed. Weight is interp * min(1,
			// 5|d| * min(1, (sp-8)/3)); at sp 11 and d 0.1 it is 0.5 * interp. The side clip (258
			// or 227) follows lead leg XOR turn direction.
			double d = -this.accumulateDirChange(12, 0);
			float f = (float)(this.interp * Math.min(1, 5 * Math.abs(d) * Math.min(1, (sp - SP_RUN_ENABLE) / 3)));
			int tFrame;
			if (this.mirror ^ d > 0) {
				tFrame = 258;
			} else {
				tFrame = 227;
			}
			this.armature.computeFrame((int)(tFrame + this.frame - 90), f, this.mirror);
			this.headExt.compute((int)(tFrame + this.frame - 90), 1, this.mirror);
		}
		
		// Handle wings
		if (this.wingArmature != null) {
			// 0.5 folded up to 0.8 spread.
			this.wingR.scale = 0.5f + 0.3f * this.wingExtend;
			this.wingL.scale = 0.5f + 0.3f * this.wingExtend;
			
			this.wingNull.copyPostMatrix(this.back.units);
			// Moving wings on arm when not flying
			if (this.wingExtend < 0.99) {
				// Below full spread, frame 0 holds a folded pose at the neck, moving with half the
				// shoulder motion.
				this.wingNull.setRotationData(0, 0, 0, 0);
				this.wingNull.setPositionData(0, this.neck.currentPosition[0], this.neck.currentPosition[1], this.neck.currentPosition[2]);
				this.wingR.setPositionData(0,
						this.wingR.offsetFromParent[0] + (this.shoulderR.getX((int)this.frame) - this.shoulderR.offsetFromParent[0]) / 2,
						this.wingR.offsetFromParent[1] + (this.shoulderR.getY((int)this.frame) - this.shoulderR.offsetFromParent[1]) / 2,
						this.wingR.offsetFromParent[2] + (this.shoulderR.getZ((int)this.frame) - this.shoulderR.offsetFromParent[2]) / 2);
				this.wingL.setPositionData(0,
						this.wingL.offsetFromParent[0] + (this.shoulderL.getX((int)this.frame) - this.shoulderL.offsetFromParent[0]) / 2,
						this.wingL.offsetFromParent[1] + (this.shoulderL.getY((int)this.frame) - this.shoulderL.offsetFromParent[1]) / 2,
						this.wingL.offsetFromParent[2] + (this.shoulderL.getZ((int)this.frame) - this.shoulderL.offsetFromParent[2]) / 2);
				this.wingArmature.computeFrame(0, 1, this.mirror);
			}
			// Moving wings on arm when flying
			// TODO: smooth out
			this.wingNull.copyPostMatrix(this.master.postMatrix);
			// The current wing frame is posed the same way and blended by wingInterp * wingExtend,
			// so folded wings add nothing.
			this.wingNull.setRotationData((int)this.wingFrame, 0, 0, 0);
			this.wingNull.setPositionData((int)this.wingFrame, this.neck.currentPosition[0], this.neck.currentPosition[1], this.neck.currentPosition[2]);
			this.wingR.setPositionData((int)this.wingFrame,
					this.wingR.offsetFromParent[0] + (this.shoulderR.getX((int)this.frame) - this.shoulderR.offsetFromParent[0]) / 2,
					this.wingR.offsetFromParent[1] + (this.shoulderR.getY((int)this.frame) - this.shoulderR.offsetFromParent[1]) / 2,
					this.wingR.offsetFromParent[2] + (this.shoulderR.getZ((int)this.frame) - this.shoulderR.offsetFromParent[2]) / 2);
			this.wingL.setPositionData((int)this.wingFrame,
					this.wingL.offsetFromParent[0] + (this.shoulderL.getX((int)this.frame) - this.shoulderL.offsetFromParent[0]) / 2,
					this.wingL.offsetFromParent[1] + (this.shoulderL.getY((int)this.frame) - this.shoulderL.offsetFromParent[1]) / 2,
					this.wingL.offsetFromParent[2] + (this.shoulderL.getZ((int)this.frame) - this.shoulderL.offsetFromParent[2]) / 2);
			this.wingArmature.computeFrame((int)this.wingFrame, this.wingInterp * this.wingExtend, this.mirror);
		}
	}

	// TODO: Add proper turning and hilting
	protected void stepAutoTURN() {
		// Automatic turn check: if the facing direction changed by more than
		// 30 degrees since the last step, play a turn animation
		if (this.idle && this.state != SWIM && this.state != EXTERNAL) {
			// Angle between this step's and last step's facing, after the coordinate pass has
			// moved vX.
			double diff = this.vX.angle(this.lastVX);
			if (diff > Calc.toRad(30)) {
				// A snap over 30 degrees is undone and played as a turn; setState later takes the
				// final heading from the back bone when the turn ends.
				this.idle = false;
				this.mirror = Math.signum(this.vX.clone().sub(this.lastVX).dot(this.vY)) < 0;
				this.vX.set(this.lastVX);
				this.vY.set(this.lastVY);
				// Pick the turn animation by angle
				if (diff < Calc.toRad(80)) {
					this.setState(TURN45);
				} else if (diff > Calc.toRad(150)) {
					this.setState(TURN180);
				} else {
					this.setState(TURN105);
				}
			}
		}
	}
	
	protected void stepCoordinateSystem() {
		// Rebuilds the facing frame: airborne from velocity, gravity and the extra rotations, on
		// ground from surface tilt, then smooths it.
		double sp = this.speed.len();
		// If flying or in the air and not at rest, take note of these
		if (this.gnd == 0) {
			if (sp != 0 && (this.state == RUN || this.state == JUMP || this.state == SWIM)) {
				if (this.state == SWIM) { // Keep the swimming pony near the water surface
					// Eases the swimmer toward 8 below the surface and damps vertical speed.
					this.pos.p[2] = (this.pos.p[2] * 5 + Main.time * (this.waterZ - 8)) / (5  + Main.time);
					this.speed.p[2] /= 1 + Main.time / 2;
				}
				// Nudges forward toward velocity by 0.5/sp of its length, about half a unit.
				this.vX.add(this.speed, 0.5 / sp).normalize();
				this.vY.setCross(this.vZ, this.vX);
				this.vZ.setCross(this.vX, this.vY);
				// Pulls up against gravity by 8/(1 + (fwd/2)^2) relative to gravity: 8 at rest, so
				// nearly upright, and 8/26 = 0.31 at forward 10, which lets fast motion tilt more.
				this.vZ.add(this.gravity, -8 / (1 + Math.pow(this.speed.dot(this.vX) / 2, 2)) / this.gravity.len()).normalize();
				this.vX.setCross(this.vY, this.vZ);
			} else if (sp != 0 && this.state == FLY) {
				// In flight forward turns slowly (weight 0.01) toward velocity projected off vZ.
				this.vX.add(this.speed.clone().add(this.vZ, -this.vZ.dot(this.speed)), 0.01).normalize();
				this.vY.setCross(this.vZ, this.vX);
				this.vZ.setCross(this.vX, this.vY);
			}
			// Apply yaw, pitch and roll
			this.vX.add(this.vY, -this.yaw).normalize();
			// Applies yaw, pitch and roll in turn, each followed by a cross product that restores
			// orthogonality.
			this.vY.setCross(this.vZ, this.vX);
			this.vX.add(this.vZ, this.pitch).normalize();
			this.vZ.setCross(this.vX, this.vY);
			this.vZ.add(this.vY, -this.roll).normalize();
			this.vY.setCross(this.vZ, this.vX);
			
			// The rotated frame becomes the entity axes.
			this.x.set(this.vX);
			this.y.set(this.vY);
			this.z.set(this.vZ);
			// Brake the special movement directions
			double tBrake = 1.08;
			// Decay is per step, not scaled by Main.time.
			this.pitch /= tBrake;
			this.yaw /= tBrake;
			this.roll /= tBrake;
		}
		// If ground tilting, compute as well
		if (!this.lastZ.equals(this.z)) {
			// An up vector flipped past 90 degrees while grounded and moving starts a roll;
			// otherwise both the current and the previous frame are re-projected onto the new up.
			if (this.lastZ.dot(this.z) < 0 && this.gnd > 0 && sp > 1) {
				this.setState(ROLL);
			} else {
				this.vZ.set(this.z);
				this.vX.setCross(this.vY, this.vZ);
				this.vY.setCross(this.vZ, this.vX).normalize();
				this.vX.setCross(this.vY, this.vZ);
				// Re-projecting lastVX/lastVY too keeps auto-turn from reading the tilt as a
				// heading change.
				this.lastVX.setCross(this.lastVY, this.vZ);
				this.lastVY.setCross(this.vZ, this.lastVX).normalize();
				this.lastVX.setCross(this.lastVY, this.vZ);
			}
		}
		
		// Snaps the smoothed frame on the first landed step; otherwise it lags 25% toward the
		// facing each step, then is re-orthogonalised.
		if (this.gnd == 1 && this.lastGnd == 0) {
			this.sVX.set(this.vX);
			this.sVY.set(this.vY);
			this.sVZ.set(this.vZ);
		} else {
			this.sVX.makeAverage(this.vX, 0.25).normalize();
			this.sVY.makeAverage(this.vY, 0.25).normalize();
			this.sVZ.makeAverage(this.vZ, 0.25).normalize();
		}
		this.sVY.setCross(this.sVZ, this.sVX);
		this.sVX.setCross(this.sVY, this.sVZ);
	}
	
	/**
	 * Pushes the step's final armature pose into each mesh.
	 */
	public void endStep() {
		super.endStep();
		this.model.updateToArmature();
		if (this.blinkModel != null) {
			this.blinkModel.updateToArmature();
		}
		if (this.wingModel != null) {
			this.wingModel.updateToArmature();
		}
	}
	
	// Public getters and setters
	
	public int getState() {
		return this.state;
	}
	
	/**
	 * Transitions run only on an actual change. Exit actions run against the old state, then state
	 * is assigned, then entry actions run against the new one.
	 */
	public void setState(int newState) {
		if (this.state != newState) {
			// Do initializations if necessary
			if (this.isTurning() || this.state == TURNKICK || this.state == FASTTURN) {
				// Leaving a turn, TURNKICK or FASTTURN adopts the heading the animation reached
				// from the back bone (forward is its -Y), and syncs every frame copy so nothing
				// blends or auto-turns back.
				this.interp = 0;
				this.frame = 0;
				this.vX.set(-this.back.units[0][1], -this.back.units[1][1], -this.back.units[2][1]);
				this.vY.setCross(this.vZ, this.vX);
				this.vX.setCross(this.vY, this.vZ);
				this.sVX.set(this.vX);
				this.sVY.set(this.vY);
				this.lastVX.set(this.vX);
				this.lastVY.set(this.vY);
				this.lastSVX.set(this.vX);
				this.interp = 1;
				this.resetDirQueue();
			}
			// Stopping from trot blends from zero.
			if (this.state == TROT && newState == IDLE) {
				this.interp = 0;
			}
			// Remember when an attack ends, for combo purposes
			if (this.isAttacking()) {
				// Records the attack that just ended for combo timing.
				this.lastAttack = this.state;
				this.lastAttackEndTimer = 0;
			}
			// Handle floors of a roll
			if (this.state == ROLL && this.gnd == 1) {
				// Leaving a grounded roll re-levels the facing to the surface.
				this.vZ.set(this.z);
				this.vY.setCross(this.vZ, this.vX);
				this.vX.setCross(this.vY, this.vZ).normalize();
				this.vY.setCross(this.vZ, this.vX);
				this.lastVX.set(this.vX);
				this.lastVY.set(this.vY);
			}
			this.state = newState;
			// Check for initializations of given frames
			if (this.isAttacking()) {
				AttackState current = AttackState.get(this.state);
				// Attacks always start at their first frame, with normal lead leg and input
				// locked.
				this.frame = current.startFrame;
				this.idle = false;
				this.mirror = false;
			}
			// Unset the postMatrix of the hips
			if (this.state != TROT && this.state != RUN && this.state != FLY) {
				// Spine-bend post-matrices are used only by TROT, RUN and FLY.
				this.hip.usePostMatrix = false;
				this.crossBack.usePostMatrix = false;
			}
			// Check the new state
			if (this.state == IDLE) {
				this.idle = true;
				this.mirror = false;
			} else if (this.state == SWIM) {
				this.idle = true;
				this.mirror = false;
				this.frame = 681;
				this.interp = 0.5f;
				this.gnd = 0;
				// Falling at 4 gives a half-strength splash; the strength is clamped to 0.2..1.
				float f = (float)Calc.limit(-this.speed.p[2] / 8, 0.2, 1);
				this.splash(f);
			} else if (this.state == SKID) {
				this.idle = false;
			} else if (this.state == JUMP) {
				this.interp = 0;
				this.idle = true; // Idle = animation changeable
			} else if (this.state == FLY) {
				this.resetDirQueue();
				this.interp = 0;
				this.flapping = true;
				this.wingFrame = 26;
				this.wingInterp = 1;
			} else if (this.state == ROLL) {
				this.idle = false;
				this.interp = 0.5f;
				this.rollTime = ROLL_TIME_MAX;
				this.dodgeRoll = false;
				// Seeds the roll rotation from the raw, unsmoothed facing.
				this.master.postMatrix = new float[][] {
					{(float)this.vY.x(), (float)-this.vX.x(), (float)this.vZ.x()},
					{(float)this.vY.y(), (float)-this.vX.y(), (float)this.vZ.y()},
					{(float)this.vY.z(), (float)-this.vX.z(), (float)this.vZ.z()},
				};
				if (this.gnd > 0) {
					Audio.play("skid");
					this.skidVol = 0;
				}
			} else if (this.state == TURN45) {
				this.frame = 191;
			} else if (this.state == TURN105) {
				this.frame = 171;
			} else if (this.state == TURN180) {
				this.frame = 139;
			} else if (this.state == FASTTURN) {
				this.frame = ATTACK_START_FRAME + 187;
			}
			// Wing handling
			if (this.state != FLY) {
				// Limb and wing post-matrices are only posed in FLY.
				this.footL.usePostMatrix = false;
				this.footR.usePostMatrix = false;
				this.handL.usePostMatrix = false;
				this.handR.usePostMatrix = false;
				if (this.wingArmature != null) {
					this.wingL.usePostMatrix = false;
					this.wingR.usePostMatrix = false;
				}
			}
			// Loop while turning
			if (this.isTurning()) {
				// Turns always play at full weight with input locked.
				this.interp = 1;
				this.idle = false;
			}
		}
	}
	
	// Graphics and related functions
	
	protected void stepCondenseLines() {
		// Emits condensation trails from both wing tips while wings are out.
		if (this.wingExtend > 0.01 && this.wingArmature != null) {
			
			Bone endL = this.wingArmature.getBone("Wing0E.L");
			// Tip point is 0.78 along the end bone's X axis, mirrored on the right, scaled to
			// world and offset by pos.
			LineTrail iL = new LineTrail(this.pos.clone().add(
					this.scale * (endL.currentPosition[0] + endL.units[0][0] * 0.78),
					this.scale * (endL.currentPosition[1] + endL.units[1][0] * 0.78),
					this.scale * (endL.currentPosition[2] + endL.units[2][0] * 0.78)));
			
			Bone endR = this.wingArmature.getBone("Wing0E.R");
			LineTrail iR = new LineTrail(this.pos.clone().add(
					this.scale * (endR.currentPosition[0] - endR.units[0][0] * 0.78),
					this.scale * (endR.currentPosition[1] - endR.units[1][0] * 0.78),
					this.scale * (endR.currentPosition[2] - endR.units[2][0] * 0.78)));
					
			this.c1.set(endL.units[0][2], endL.units[1][2], endL.units[2][2]);
			// Strength grows with speed along the wing's up axis and caps at 0.5 times wingExtend;
			// a component of 64 while gliding gives about 0.25 * wingExtend.
			iL.startMax = (float)(Math.min(Math.abs(0.1 + this.c1.dot(this.speed)) / (this.flapping ? 160 : 128), 1) * 0.5) * this.wingExtend;
			this.c1.set(endR.units[0][2], endR.units[1][2], endR.units[2][2]);
			iR.startMax = (float)(Math.min(Math.abs(0.1 + this.c1.dot(this.speed)) / (this.flapping ? 160 : 128), 1) * 0.5) * this.wingExtend;
			iL.sZ.set(this.vZ);
			iR.sZ.set(this.vZ);
			// Without a previous segment the strip starts one step back at zero width.
			if (this.lastLineTrailL == null) {
				iL.endPos.set(iL.pos).sub(this.speed);
				iL.endMax = 0;
				iL.eZ.set(this.vZ);
			} else {
				iL.endPos.set(this.lastLineTrailL.pos);
				iL.endMax = this.lastLineTrailL.startMax;
				iL.eZ.set(this.lastLineTrailL.sZ);
			}
			if (this.lastLineTrailR == null) {
				iR.endPos.set(iR.pos).sub(this.speed);
				iR.endMax = 0;
				iR.eZ.set(this.vZ);
			} else {
				iR.endPos.set(this.lastLineTrailR.pos);
				iR.endMax = this.lastLineTrailR.startMax;
				iR.eZ.set(this.lastLineTrailR.sZ);
			}
			iL.makeY(true);
			iR.makeY(true);
			this.lastLineTrailL = iL;
			this.lastLineTrailR = iR;
		} else {
			this.lastLineTrailL = null;
			this.lastLineTrailR = null;
		}
	}
	
	/**
	 * Physically makes the eyes of the pony move to the targets.
	 * @param target The target to focus to.
	 */
	protected void lookAt(V3D target) {
		// Aims the eyes at a world point. It takes the signed horizontal angle in the head's plane
		// and the vertical angle, then maps them through fitted curves to eye rotations in
		// degrees.
		V3D headUp = new V3D();
		V3D diffVector = new V3D();
		V3D flat = new V3D();
		headUp.set(
			this.master.units[0][2],
			this.master.units[1][2],
			this.master.units[2][2]
		).normalize();
		// Offset from the head bone's world position to the target.
		diffVector.set(target).add(
			-this.head.currentPosition[0] * this.scale - this.pos.p[0],
			-this.head.currentPosition[1] * this.scale - this.pos.p[1],
			-this.head.currentPosition[2] * this.scale - this.pos.p[2]
		);
		double d2 = headUp.dot(diffVector);
		// Same offset flattened into the plane perpendicular to the head's up axis.
		flat.set(target).add(headUp, -d2).add(
			-this.head.currentPosition[0] * this.scale - this.pos.p[0],
			-this.head.currentPosition[1] * this.scale - this.pos.p[1],
			-this.head.currentPosition[2] * this.scale - this.pos.p[2]
		);
		double diff = new V3D(
			-this.head.units[0][1], -this.head.units[1][1], -this.head.units[2][1]
		).angle(flat) * Math.signum(new V3D(
				-this.head.units[0][0], -this.head.units[1][0], -this.head.units[2][0]
			).dot(flat)
		);
		double diff2 = new V3D(
			-this.head.units[0][2], -this.head.units[1][2], -this.head.units[2][2]
		).angle(diffVector);
		diff = Calc.toDeg(diff);
		diff2 = Calc.toDeg(diff2) - 90;
		// The right eye uses the mirrored angle and negated output. Looking straight ahead gives Z
		// angles of 36.7 and -36.7 and an X angle of 90.
		this.eyeAngleZL = (float)(36.7 + 0.2755 * diff + 0.000478 * Math.pow(diff, 2) - 1.856e-6 * Math.pow(diff, 3));
		this.eyeAngleZR = -(float)(36.7 + 0.2755 * -diff + 0.000478 * Math.pow(-diff, 2) - 1.856e-6 * Math.pow(-diff, 3));
		this.eyeAngleXL = (float)(90 - 0.1852 * diff2 - 1.828e-5 * Math.pow(diff2, 3));
		this.eyeAngleXR = this.eyeAngleXL;
	}
	
	/**
	 * Sums the heading-change entries written min+1 to max steps ago: (12, 6) covers 7..12 steps
	 * back and (6, 0) the latest six.
	 */
	protected double accumulateDirChange(int max, int min) {
		double result = 0;
		for (int i = max; i > min; --i) {
			result += this.dirChangeQueue[Calc.cyclic(this.dirPointer - i, this.dirChangeQueue.length)];
		}
		return result;
	}
	
	// Functions to detect mechanics
	
	protected boolean canInitiateAttack() {
		// From RUN an attack needs speed under 16, a queued tap, and a dash timer past 20.
		if (this.state == TROT ||
				this.state == IDLE ||
			(this.state == RUN &&
				this.speed.len() < SP_RUN_ENABLE * 2 &&
				this.attackNum > 0 &&
				this.dashTimer > DASH_FLAP_END + 5)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The four in-place turn states.
	 */
	protected boolean isTurning() {
		if (this.state == TURN180 || this.state == TURN105 || this.state == TURN45 || this.state == FASTTURN) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Any state in 16..31, including numbers with no AttackState registered.
	 */
	protected boolean isAttacking() {
		if (this.state >= GROUND_ATTACK_MIN && this.state < GROUND_ATTACK_MIN + GROUND_ATTACK_NUM) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * JUMP or FLY only; SWIM and ROLL count as not in the air.
	 */
	protected boolean isInAir() {
		if (this.state == JUMP || this.state == FLY) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void resetDirQueue() {
		for (int i = 0; i < this.dirChangeQueue.length; ++i) {
			this.dirChangeQueue[i] = 0;
		}
	}
	
	/**
	 * True once when the playhead crosses frame between last step and this one.
	 */
	protected boolean framePassed(int frame) {
		if (this.lastFrame < frame && this.frame >= frame) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Allowed contact distance grows with speed and with how closely the contact normal matches
	 * up.
	 */
	@Override
	protected double getDistTolerance(V3D normal) {
		return this.distTolerance * this.z.dot(normal);
	}
	
	// Collisions handling
	
	@Override
	public void collide(V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction) {
		// Handle position and speed
		this.radius = this.stdRadius;
		// Works in speed relative to the surface; d is the approach speed into it.
		referenceSpeed = this.speed.clone().sub(referenceSpeed);
		double d = -normal.dot(referenceSpeed);
		double ng = normal.dot(this.gravity);
		if (d > 0) {
			this.normalLog += d;
		}
		// Removes the approach component. On floor-like surfaces (normal opposing gravity) it also
		// removes separating speed, which keeps the pony stuck to ground.
		if (d > 0 || ng < -0.1) {
			this.speed.add(normal, d);
		}
		// Places the sphere exactly touching the surface.
		this.pos = referencePoint.clone().add(normal, referenceRadius + this.radius);
		// Handle orientation
		if (ng < -0.1 || normal.dot(this.vZ) > 0.5) {
			// Switch to Z if allowed to
			double sp = this.speed.len();
			if (sp > 0 || !this.z.equals(normal)) {
				// The up vector switches to the new normal when not fully grounded, or when the
				// normal is more upright than the current up.
				if (this.gnd < 1 || normal.z() > this.z.z()) {
					this.z = normal;
					if (sp == 0) {
						// When stationary the other axes are rebuilt from whichever one is not
						// parallel to the new up.
						if (this.x.isMultipleOf(this.z)) {
							this.x.setCross(this.y, this.z);
							this.y.setCross(this.z, this.x).normalize();
							this.x.setCross(this.y, this.z);
						} else {
							this.y.setCross(this.z, this.x);
							this.x.setCross(this.y, this.z).normalize();
							this.y.setCross(this.z, this.x);
						}
					} else {
						// When moving, forward follows velocity.
						this.x = this.speed.clone().multiply(1 / sp);
						this.y.setCross(this.z, this.x);
					}
				}
			}
			// Floor contact grounds fully and applies full friction; other contacts apply half.
			this.gnd = 1;
			this.speed.accelerate(-d * friction * this.frict * Main.time);
		} else {
			this.speed.accelerate(-d * friction * this.frict * Main.time / 2);
		}
	}
	
	// Special moves
	
	protected void dash() {
		// Starts the dash timeline and a flap from frame 26.
		this.dashTimer = 0; // Reset dash duration and direction
		this.flapping = true;
		this.wingFrame = 26;
		this.wingInterp = 0.5f;
	}
	
	/**
	 * Chooses the landing state by speed: above 8 RUN at frame 90, above 2 TROT at 44, otherwise
	 * IDLE.
	 */
	protected void land() {
		double sp = this.speed.len();
		this.interp = 0.5f;
		if (sp > SP_RUN_ENABLE) {
			this.setState(RUN);
			this.frame = 90;
		} else if (sp > SP_TROT_ENABLE) {
			this.setState(TROT);
			this.frame = 44;
		} else {
			this.setState(IDLE);
			this.frame = 0;
		}
		this.clop(2);
	}
	
	// Dodging move
	
	protected void dodge(boolean forceBackwards) {
		// Simulate a roll
		this.setState(ROLL);
		// Set after setState(ROLL), which itself writes rollTime 30 and dodgeRoll false.
		this.rollTime = DODGE_TIME_MAX;
		this.dodgeRoll = true;
		double h;
		// A forced bounce goes back at 8; otherwise distance is 36 * limitedNormalLog, at most
		// 11.88 and 0 in the air.
		if (forceBackwards) {
			h = SP_RUN_ENABLE;
		} else {
			h = 12 * this.limitedNormalLog * 3;
		}
		double v = 3;
		// With no input, or when forced, the dodge goes backward from facing; otherwise it follows
		// the input. Both add 3 upward.
		if (this.targetVector.isZero() || forceBackwards) {
			this.speed.set(this.vX).multiply(-h);
		} else {
			this.speed.set(this.targetVector).multiply(h);
		}
		this.speed.add(this.z, v);
		this.rollAxis = this.c0.setCross(this.z, this.speed).normalize().toFloat();
		// 2*pi/(15+2) is about 0.37 radians per time unit, so one full turn takes roughly the
		// dodge's length.
		this.rollAmount = (float)(2 * Math.PI / (this.rollTime + 2));
		Audio.frequency("whoosh0", 0.6 + Math.random() * 0.1);
		Audio.volume("whoosh0", 0.85);
		Audio.play("whoosh0");
		this.clop(2);
	}
	
	// Attack moves
	
	protected int impact(String boneName, double radius, float damage) {
		// Stub
		return 0;
	}
	
	// Visual handling
	
	protected void flap(double d) {
		// Gauge 5 gives d = 1.075: pitch 1.075..1.2 and volume about 0.61.
		Audio.frequency("flap", d + Math.random() / 8);
		Audio.volume("flap", d * 0.66f - 0.1);
		Audio.play("flap");
	}
	
	/**
	 * Picks one of three whoosh sounds (types above 1 all use the third), with slightly random
	 * volume and pitch.
	 */
	protected void whoosh(int type) {
		String s;
		if (type == 0) {
			s = "whoosh0";
		} else if (type == 1) {
			s = "whoosh1";
		} else {
			s = "whoosh2";
		}
		Audio.volume(s, 0.3 + 0.1 * Math.random());
		Audio.frequency(s, 0.9 + 0.2 * Math.random());
		Audio.play(s);
	}
	
	/**
	 * Hoof sound: 0 a minor clop with no dust, 1 a clop with faint dust, 2 or more a double clop
	 * with stronger dust.
	 */
	protected void clop(int n) {
		String s = "minorClop"; // n = 0
		if (n > 0) {
			Smoke i = new Smoke(this.pos.clone().add(this.vZ, -this.radius * 0.75));
			i.speed.add(this.speed, 0.25).add(this.back.units[0][1], this.back.units[1][1], this.back.units[2][1]);
			i.color = GFX.GRAY.clone();
			if (n == 1) {
				s = "clop";
				i.maxAlpha = 0.05f;
			} else {
				s = "doubleClop";
				i.maxAlpha = 0.25f;
			}
			i.color[3] = i.maxAlpha;
		}
		Audio.volume(s, 0.25 + 0.1 * Math.random());
		Audio.frequency(s, 0.9 + 0.2 * Math.random());
		Audio.play(s);
	}
	
	protected void rainbowLine(float f) {
		// About 8 sparks per time unit, spread on an ellipse 6 by 8 across the flight direction,
		// coloured by hue f.
		for (int i = 0; i < 8 * Main.time; ++i) {
			Spark s = new Spark(this.pos.clone().add(this.vX, this.scale * 1.8).add(this.vZ, this.scale * 0.66));
			double dir = Math.random() * 2 * Math.PI;
			double h = 6 * Math.cos(dir);
			double v = 8 * Math.sin(dir);
			s.speed.set(this.speed).multiply(0.8).add(this.vY, h).add(this.vZ, v);
			s.color = Color.getHSBColor(f, 1, 1).getRGBComponents(null);
		}
		Bone rainbowSrc = this.master;
		// Trail source sits half a unit behind and 0.3 above the root bone in model space.
		LineTrail rbt = new LineTrail(this.pos.clone().add(
			this.scale * (
				rainbowSrc.currentPosition[0] - rainbowSrc.units[0][1] * 0.5 + rainbowSrc.units[0][2] * 0.3),
			this.scale * (
				rainbowSrc.currentPosition[1] - rainbowSrc.units[1][1] * 0.5 + rainbowSrc.units[1][2] * 0.3),
			this.scale * (
				rainbowSrc.currentPosition[2] - rainbowSrc.units[2][1] * 0.5 + rainbowSrc.units[2][2] * 0.3)));
		this.c1.set(rainbowSrc.units[0][2], rainbowSrc.units[1][2], rainbowSrc.units[2][2]);
		rbt.startMax = f;
		rbt.tex = GFX.tex("rainbowColors");
		rbt.setDepth(-55536);
		rbt.sR = 0;
		rbt.growSlowness = 15;
		rbt.targetSR = 64;
		rbt.targetER = 64;
		rbt.sZ.set(this.vY);
		// The first segment starts one step back; later ones join the previous segment's ends.
		if (this.lastRainbowTrail == null) {
			rbt.eR = 2;
			rbt.endPos.set(rbt.pos).sub(this.speed);
			rbt.endMax = 0;
			rbt.eZ.set(this.vY);
			rbt.makeY(true);
		} else {
			rbt.eR = this.lastRainbowTrail.sR;
			rbt.endPos.set(this.lastRainbowTrail.pos);
			rbt.endMax = this.lastRainbowTrail.startMax;
			rbt.eZ.set(this.lastRainbowTrail.sZ);
			rbt.eY.set(this.lastRainbowTrail.sY);
			rbt.makeY(false);
		}
		this.lastRainbowTrail = rbt;
	}
	
	// Complex graphics
	
	public void render() {
		// Draws the shadow, then the model while marking its pixels in stencil with 1, then
		// inflated copies in flat outline colour only where stencil is not 1, leaving a border
		// around the silhouette.
		GL2 gl = GFX.gl;
		this.renderShadow();
		if (Main.useStencil) {
			// Saves all GL state so the outline pass's changes are undone by the matching pop.
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glClearStencil(0); // Clear stencil buffer
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL2.GL_STENCIL_TEST);
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		}
		
		gl.glPushMatrix();
		gl.glTranslated(this.pos.x(), this.pos.y(), this.pos.z());
		gl.glScalef(this.scale, this.scale, this.scale);
		this.renderModels(true);
		if (Main.useStencil) {
				gl.glColor4fv(this.outlineColor, 0);
				gl.glDisable(GL2.GL_COLOR_MATERIAL);
				gl.glDisable(GL2.GL_LIGHTING);
				
				gl.glStencilFunc(GL2.GL_NOTEQUAL, 1, 0xFFFF);
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
				this.extendModels(0.05f);
				this.renderModels(false);
				gl.glPopAttrib();
		}
		gl.glPopMatrix();
	}
	
	/**
	 * Inflates every present mesh along its normals for the outline pass.
	 */
	protected void extendModels(float f) {
		this.model.extendAlongNormals(0.05f);
		if (this.blinkModel != null) {
			this.blinkModel.extendAlongNormals(0.05f);
		}
		if (this.wingModel != null) {
			this.wingModel.extendAlongNormals(0.05f);
		}
	}
	
	/**
	 * Stencil shadow volume: depth-fail increments with culling swapped and decrements with normal
	 * culling, so pixels inside the volume stay nonzero. A third pass shades those pixels
	 * half-black and resets them to 0.
	 */
	public void renderShadow() {
		GL2 gl = GFX.gl;
		if (Main.useStencil) {
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glColorMask(false, false, false, false); // Disable drawing to color buffer
			gl.glDepthMask(false); // Disable drawing to depth buffer
			gl.glClearStencil(0); // Clear stencil buffer
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_STENCIL_TEST);
			GFX.swapCullFace();
			gl.glStencilFunc(GL2.GL_ALWAYS, 0, 0xFF);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_INCR, GL2.GL_KEEP); // Increment stencil on depth fail
			this.renderShadowVolume();
			GFX.swapCullFace();
			gl.glStencilFunc(GL2.GL_ALWAYS, 0, 0xFF);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_DECR, GL2.GL_KEEP); // Decrement stencil on depth fail for the other faces
			this.renderShadowVolume();
			gl.glStencilFunc(GL2.GL_NOTEQUAL, 0, 0xFF); // Test if the stencil buffer is not zero
			gl.glStencilOp(GL2.GL_REPLACE, GL2.GL_REPLACE, GL2.GL_REPLACE); // Set the stencil to zero
			gl.glColorMask(true, true, true, true); // Re-enable drawing to color buffer
			gl.glColor4f(0, 0, 0, 0.5f);
			
			GFX.tex("alphaFade64").enable(0);
			this.renderShadowVolume();
			GFX.tex("alphaFade64").disable();
			gl.glPopAttrib();
		}
	}
	
	/**
	 * Places a tall cylinder under the body, offset by scale/8 times the summed toe, hand and back
	 * positions with 192 lowered in the vertical term (384 units at scale 16). It is 1.33 * scale
	 * wide and 24 * scale (384) tall.
	 */
	protected void renderShadowVolume() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		// Center the shadow volume between toes, hands and back
		gl.glTranslated(this.pos.p[0] + this.scale / 8 * (
			this.armature.getBone("Toe.L").currentPosition[0] +
			this.armature.getBone("Toe.R").currentPosition[0] +
			this.armature.getBone("Hand.L").currentPosition[0] +
			this.armature.getBone("Hand.R").currentPosition[0] +
			this.crossBack.currentPosition[0]),
		this.pos.p[1] + this.scale / 8 * ( this.armature.getBone("Toe.L").currentPosition[1] +
			this.armature.getBone("Toe.R").currentPosition[1] +
			this.armature.getBone("Hand.L").currentPosition[1] +
			this.armature.getBone("Hand.R").currentPosition[1] +
			this.crossBack.currentPosition[1]),
		this.pos.p[2] + this.scale / 8 * ( this.armature.getBone("Toe.L").currentPosition[2] +
			this.armature.getBone("Toe.R").currentPosition[2] - 192 +
			this.armature.getBone("Hand.L").currentPosition[2] +
			this.armature.getBone("Hand.R").currentPosition[2] +
			this.crossBack.currentPosition[2]));
		gl.glScaled(this.scale * 1.33, this.scale * 1.33, this.scale * 24);
		GFX.unitCylinder2.render();
		gl.glPopMatrix();
	}
	
	/**
	 * Draws a black silhouette mirrored across the water height, fading as the sphere's bottom
	 * rises: 24 units above gives alpha 0.5, and 48 or more gives full alpha.
	 */
	public void renderReflection() {
		GL2 gl = GFX.gl;
		float wz = (float)Water.me.getHeight(this.pos.x(), this.pos.y());
		float a = (float)Calc.limit(((this.pos.z() - this.radius) - wz) / (48), 0, 1);
		if (a > 0) {
			gl.glPushMatrix();
			gl.glTranslated(this.pos.x(), this.pos.y(), 2 * wz - this.pos.z());
			gl.glScalef(this.scale, this.scale, -this.scale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(0, 0, 0, a);
			
			this.model.useMaterials = false;
			this.renderModels(false);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Draws the body and wings, then either the closed-eye mesh (blinkTimer under 3) or the two
	 * pupils and an eyeball sphere placed at a fixed point on the head.
	 */
	protected void renderModels(boolean useMaterials) {
		GL2 gl = GFX.gl;
		this.model.useMaterials = useMaterials;
		if (this.blinkModel != null) {
			this.blinkModel.useMaterials = useMaterials;
		}
		if (this.pupilModel != null) {
			this.pupilModel.useMaterials = useMaterials;
		}
		if (this.wingModel != null) {
			this.wingModel.useMaterials = useMaterials;
		}
		this.model.render();
		if (this.wingModel != null) {
			// Draw both left and right wings
			this.wingModel.render();
		}
		if (this.blinkModel != null && this.blinkTimer < 3) {
			this.blinkModel.render();
		}
		// Eyes
		if (this.blinkTimer >= 3 && this.pupilModel != null) {
			gl.glPushMatrix();
			this.head.transformTo(new float[] {0, -0.8f, 2.49f});
			gl.glPushMatrix();
			gl.glRotatef(this.eyeAngleZL, 0, 0, -1);
			gl.glRotatef(this.eyeAngleXL, 1, 0, 0);
			gl.glScalef(0.192f, 0.256f, 0.224f);
			this.pupilModel.render();
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glRotatef(this.eyeAngleZR, 0, 0, -1);
			gl.glRotatef(this.eyeAngleXR, 1, 0, 0);
			// Negative X scale mirrors the right pupil, which reverses triangle winding, so cull
			// face is swapped around it.
			gl.glScalef(-0.192f, 0.256f, 0.224f);
			GFX.swapCullFace();
			this.pupilModel.render();
			GFX.swapCullFace();
			gl.glPopMatrix();
			
			// Render eyeball
			if (useMaterials) {
				gl.glScalef(0.417f, 0.417f, -0.417f);
				MTL.getMaterial("derpy.mtl", "eye_dash.png").enable(0);
			} else {
				gl.glScalef(0.447f, 0.447f, 0.447f);
			}
			GFX.unitSphere2.render();
			if (useMaterials) {
				MTL.getMaterial("derpy.mtl", "eye_dash.png").disable();
			}
			
			gl.glPopMatrix();
		}
	}
	
	// Other
	
	@Override
	public void destroy() {
		// Marks each shared model and armature as no longer used.
		super.destroy();
		this.model.isInUse = false;
		if (this.wingModel != null) {
			this.wingModel.isInUse = false;
		}
		if (this.blinkModel != null) {
			this.blinkModel.isInUse = false;
		}
		if (this.pupilModel != null) {
			this.pupilModel.isInUse = false;
		}
		this.armature.isInUse = false;
		if (this.wingArmature != null) {
			this.wingArmature.isInUse = false;
		}
	}
	
	/**
	 * Other code null-checks every part except armature and model, so those two must be set here.
	 */
	protected void loadModels() {
		this.armature = Armature.get("rainbowDash.bvh");
		this.wingArmature = Armature.get("rainbowWings.bvh");
		this.model = Model.get("rainbowDash.obj", this.armature);
		this.blinkModel = Model.get("rainbowPlaceholder-Blink.obj", this.armature);
		this.wingModel = Model.get("rainbowWings.obj", this.wingArmature);
		this.pupilModel = Model.get("rainbowEye.obj", null);
	}
}
