/*
 * Parses BVH motion files from res/armature into a skeleton of Bones and caches each parsed file
 * by name. The hierarchy section builds bones in declaration order, using a stack to track the
 * enclosing joint. At the Frames line the bone array is fixed, mirror bones are paired, and
 * per-bone frame storage is sized. Each later motion line is then split across the bones by their
 * block sizes. softCopy gives separate pose state that shares the loaded frame data, and
 * computeFrame poses the bones in array order. joinBVH concatenates the motion of several files.
 */
package graphics;

import calc.Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class Armature {
	
	/**
	 * This map holds the parsed originals, and every caller of get with the same name receives the
	 * same instance.
	 */
	private static HashMap<String, Armature> armatures = new HashMap<String, Armature>();
	
	public static Armature get(String fileName) {
		if(armatures.containsKey(fileName)) return armatures.get(fileName);
		Armature armature = new Armature(fileName);
		// A file that failed to load gives null and is not cached.
		if(armature.bones == null) return null;
		armatures.put(fileName, armature);
		return armature;
	}
	
	public Bone[] bones;
	public int frames;
	public float frameTime;
	public boolean isInUse;
	
	/**
	 * Name lookup, used by Bone.findMirror and by softCopy to find already-copied parents.
	 */
	HashMap<String, Bone> boneMap;
	
	private Armature(String filename) {
		
		isInUse = false;
		
		// For ROOT the pushed bone is null, so the root's closing brace pops back to null.
		Stack<Bone> parents = new Stack<Bone>();
		Queue<Bone> boneQ = new LinkedList<Bone>();
		
		boneMap = new HashMap<String, Bone>();
		Bone bone = null;
		int boneIndex = 0;
		boolean endSite = false;
		boolean frameData = false;
		
		File file = new File("res/armature/" + filename);
		FileReader fr = null;
		BufferedReader br = null;
		
		String line;
		float[] data;
		
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			
			while((line = br.readLine()) != null) {

				line = MTL.strip(line, 0);
				
				if(line.startsWith("ROOT") || line.startsWith("JOINT")) {
					line = line.substring(line.indexOf(' ') + 1);
					parents.push(bone);
					bone = new Bone(this, bone, line, boneIndex);
					boneMap.put(line, bone);
					boneQ.offer(bone);
					boneIndex++;
					continue;
				}
				
				if(line.startsWith("CHANNELS")) {
					line = line.substring(line.indexOf(' ') + 1);
					String numStr = line.substring(0, line.indexOf(' '));
					int channels = Integer.parseInt(numStr);
					// Each group of three channels adds one triple to the bone's block. Three
					// channels enable rotation only, six add position, and more than six add
					// scale, giving block sizes of 3, 6 or 9.
					if(channels > 0) bone.enableRotData();
					if(channels > 3) bone.enablePosData();
					if(channels > 6) bone.enableScaData();
					continue;
				}
				
				if(line.startsWith("}")) {
					// An End Site block pushes no bone, so its closing brace must not pop, or the
					// parent chain would shift.
					if(!endSite) bone = parents.pop();
					endSite = false;
					continue;
				}
				
				if(line.startsWith("End Site")) {
					endSite = true;
					continue;
				}
				
				if(line.startsWith("MOTION")) {
					frameData = true;
					continue;
				}
				
				if(line.startsWith("Frames: ")) {
					frames = Integer.parseInt(line.substring(8));
					// The hierarchy is complete here, so boneMap already holds every name that
					// findMirror looks up, and each block size is final before setFrameNumber
					// sizes the data.
					bones = new Bone[boneIndex];
					for(int i = 0; i < boneIndex; i++) {
						bones[i] = boneQ.poll();
						bones[i].findMirror();
						bones[i].setFrameNumber(frames);
					}
					continue;
				}
				
				if(line.startsWith("Frame Time: ")) {
					frameTime = Float.parseFloat(line.substring(12));
					continue;
				}
				
				// Offsets inside End Site blocks are skipped.
				if(line.startsWith("OFFSET") && !endSite) {
					line = line.substring(line.indexOf(' ') + 1);
					bone.setOffsetFromParent(Calc.getFloatArray(line));
					continue;
				}
				
				// The Frames and Frame Time lines are caught by the checks above, so only value
				// rows reach this point. Bones consume each row in order. For a root with 6
				// channels and a joint with 3, the root reads values 0–5 and the joint reads 6–8.
				if(frameData) {
					data = Calc.getFloatArray(line);
					int position = 0;
					for(int i = 0; i < boneIndex; i++) {
						bones[i].addData(data, position);
						position += bones[i].getBlockSize();
					}
					continue;
				}
			}
		}
		catch(IOException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
			// A null bones array is the failure signal that get checks before caching.
			bones = null;
		}
		catch(NumberFormatException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
			bones = null;
		}
		finally { //close it, close it, close it, C L O S E  C L O S E  C L O S E!
			// If opening the file failed, br is null and the resulting exception is swallowed
			// here.
			try {
				br.close();
				fr.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Skips file loading, since softCopy fills every field it needs itself.
	 */
	private Armature() {
		
	}
	
	/**
	 * Bones are posed in declaration order, so each parent is computed before any of its children
	 * read its units and position.
	 */
	public void computeFrame(int frame, float interpolate, boolean mirror) {
		for(int i = 0; i < bones.length; i++) {
			bones[i].compute(frame, interpolate, mirror);
		}
	}
	
	public String toString() {
		String str = "Armature: ";
		for(int i = 0; i < bones.length; i++) {
			str += bones[i].toString();
		}
		str += " End.";
		return str;
	}
	
	public Armature softCopy() {
		
		Armature result = new Armature();
		result.frameTime = frameTime;
		result.boneMap = new HashMap<String, Bone>();
		result.bones = new Bone[bones.length];
		
		for(int i = 0; i < bones.length; i++) {
			// The parent is found in the copy's map because a parent is declared before its
			// children and so is copied earlier.
			Bone parent = bones[i].parent == null ? null : result.getBone(bones[i].parent.name);
			Bone b = new Bone(result, parent, bones[i]);
			result.bones[i] = b;
			result.boneMap.put(bones[i].name, b);
		}
		
		// Mirrors are paired in a second pass because a bone's counterpart may sit later in the
		// array.
		for(int i = 0; i < bones.length; i++) {
			result.bones[i].findMirror();
		}
		
		result.isInUse = false;
		
		return result;
	}
	
	public Bone getBone(String boneName) {
		return boneMap.get(boneName);
	}

	
	/**
	 * Writes the header of the first source up to its Frames line, then a combined frame count,
	 * the first source's frame time, and every source's motion rows in order. The result holds
	 * each source's frame count; 40 and 60 frames give [40, 60] and Frames: 100. It returns null
	 * on an IO error.
	 */
	public static int[] joinBVH(String output, String... sources) {
		
		try {
			int[] lengths = new int[sources.length];
			File in, out = new File("res/armature/" + output);
			PrintWriter bo = new PrintWriter(out);
			BufferedReader bi;
			Queue<String> data = new LinkedList<String>();
			
			int frames = 0;
			String str;
			float frameTime = 0;
			
			for(int i = 0; i < sources.length; i++) {
				in = new File("res/armature/" + sources[i]);
				bi = new BufferedReader(new FileReader(in));
				while(!(str = bi.readLine()).startsWith("Frames: ")) {
					if(i == 0) bo.println(str);
				}
				lengths[i] = Integer.parseInt(str.substring(8));
				frames += lengths[i];
				// The line after Frames is read as the Frame Time line, and its first 12
				// characters are skipped.
				str = bi.readLine();
				if(i == 0) frameTime = Float.parseFloat(str.substring(12));
				while((str = bi.readLine()) != null) {
					data.offer(str);
				}
				bi.close();
			}
			
			bo.println("Frames: " + frames);
			bo.println("Frame Time: " + frameTime);
			while(!data.isEmpty()) {
				bo.println(data.poll());
			}
			bo.close();
			
			return lengths;
		}
		catch(IOException e) {
			System.err.println("BVH join fail: " + output);
			e.printStackTrace();
		}
		return null;
	}
}
