package game.derpy_branch;

import calc.Calc;
import calc.V3D;

import game.Player;
import game.Pony;
import game.Root;
import game.StaticModel;

import main.Main;

/**
 * Mailbox that plays Derpy's letter delivery on the player once, when walked up to.
 */
public class MailBox extends StaticModel {

	public boolean used = false;
	boolean delivering = false;
	
	public MailBox(V3D pos, String fileName, float scale, V3D rotationAxis, double rotation) {
		super(pos, fileName, scale, rotationAxis, rotation);
	}
	
	@Override
	public void step() {
		super.step();
		Player p = Player.me;
		if(delivering) {
			// The player's animation is driven from here while its state is EXTERNAL.
			p.frame += Main.time;
			// The letter section is the last of the joined animation, sections[2] frames long.
			if(p.frame >= Pony.DERPY_START_FRAME + Pony.sections[2]) {
				delivering = false;
				used = true;
				p.setState(Pony.IDLE);
				p.frame = 0;
				p.controls = true;
				// Runs once, only after the whole letter animation has played.
				Root.me.progress();
			}
		} else if(!used && p.controls && p.gnd > 0 && p.getState() != Pony.JUMP && p.getState() != Pony.FLY
				&& p.getState() != Pony.SWIM && Calc.dist(pos.x(), pos.y(), p.pos.x(), p.pos.y()) < 64) {
			p.stop();
			// Controls stay off until the animation ends.
			p.controls = false;
			p.setState(Pony.EXTERNAL);
			p.frame = Pony.DERPY_START_FRAME;
			delivering = true;
		}
	}

}
