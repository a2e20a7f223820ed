package game;

import calc.V3D;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The player's control state of one step, as stepIO sets it from the keys and mouse. A line of
 * motion.dat holds target vector x y z, jump and flapping (1 or 0), roll, pitch and yaw.
 */
public class ControlState {

	V3D targetVector;
	boolean requestJump, requestFlapping;
	float roll, pitch, yaw;

	public ControlState() {
		Player p = Player.me;
		// Cloned, so later changes to the player's vector leave this state as it was recorded.
		targetVector = p.targetVector.clone();
		requestJump = p.requestJump;
		requestFlapping = p.requestFlapping;
		roll = p.roll;
		pitch = p.pitch;
		yaw = p.yaw;
	}

	public ControlState(String line) {
		// Needs at least eight space-separated fields. The trim keeps a leading space from making
		// an empty first one.
		String[] s = line.trim().split(" +");
		targetVector = new V3D(Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2]));
		// Only "1" counts as true.
		requestJump = s[3].equals("1");
		requestFlapping = s[4].equals("1");
		roll = Float.parseFloat(s[5]);
		pitch = Float.parseFloat(s[6]);
		yaw = Float.parseFloat(s[7]);
	}

	public void write(BufferedWriter b) throws IOException {
		// The fields are written in the order the parsing constructor reads them.
		b.write(targetVector.x() + " " + targetVector.y() + " " + targetVector.z() + " " + (requestJump ? 1 : 0) + " "
				+ (requestFlapping ? 1 : 0) + " " + roll + " " + pitch + " " + yaw);
		b.newLine();
	}

	public void apply() {
		Player p = Player.me;
		p.targetVector.set(targetVector);
		p.requestJump = requestJump;
		p.requestFlapping = requestFlapping;
		p.roll = roll;
		p.pitch = pitch;
		p.yaw = yaw;
	}

}
