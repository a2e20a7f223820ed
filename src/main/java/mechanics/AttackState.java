package mechanics;

import game.Player;

public class AttackState
{
   /**
    * One slot per attack state index 16..31.
    */
   private static AttackState[] states = new AttackState[16];
   
   /**
    * Returns null for indexes outside 16..31, or for a slot that no constructor has filled yet.
    */
   public static AttackState get(int index)
   {
      if(index<16 || index>=32)
         return null;
      return states[index-16];
   }
   
   public String stateName;
   public int stateIndex; //ranges from 16 to 31 inclusive
   public float
            frameSpeed,
            startFrame,  //the frame where the attack starts. No damage or anything happens but the you are busy attacking.
            impactFrame, //the frame in where the dealing damage part of the attack animation happens
            switchFrame, //the frame where the next attack combo may start if the player wants it to
            idleFrame,   //the frame where the animation pauses (only happens if the player didn't get a move into the switch frame)
            endFrame;    //the animation speeds up from the idle frame to the end frame.
   public String impactBone; //the bone at which the blast happens (usually left hand, but not always)
   public int targetState_nop, targetState_tap, targetState_hold;
   public boolean canJump;
   public boolean canDodge;
   public double blastRadius;
   public float damage;
   
   /**
    * Registers itself in the static table by stateIndex, replacing any earlier state with the same
    * index. An index outside 16..31 throws ArrayIndexOutOfBoundsException.
    */
   public AttackState( String stateName,
                       int stateIndex,
                       float frameSpeed,
                       float startFrame,
                       float impactFrame,
                       float switchFrame,
                       float idleFrame,
                       float endFrame,
                       String impactBone,
                       double radius,
                       float damage,
                       int targetState_nop,
                       int targetState_tap,
                       int targetState_hold,
                       boolean canJump,
                       boolean canDodge)
   {
      states[stateIndex-16] = this;
      this.stateName = stateName;
      this.stateIndex = stateIndex;
      this.frameSpeed = frameSpeed;
      // Frame values are given relative to the attack section and stored as absolute frames,
      // offset by Player.ATTACK_START_FRAME.
      this.startFrame = Player.ATTACK_START_FRAME+startFrame;
      this.impactFrame = Player.ATTACK_START_FRAME+impactFrame;
      this.switchFrame = Player.ATTACK_START_FRAME+switchFrame;
      this.idleFrame = Player.ATTACK_START_FRAME+idleFrame;
      this.endFrame = Player.ATTACK_START_FRAME+endFrame;
      this.impactBone = impactBone;
      this.targetState_nop  = targetState_nop;
      this.targetState_tap = targetState_tap;
      this.targetState_hold = targetState_hold;
      this.canJump = canJump;
      this.canDodge = canDodge;
      blastRadius = radius;
      this.damage = damage;
   }
}
