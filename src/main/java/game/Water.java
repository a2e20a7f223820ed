/*
 * Draws an animated water surface and keeps the player's water height in step with it. The surface
 * is a sum of two sine waves over a grid, lit by a cube-map reflection, with short-lived ripple
 * meshes for splashes. The constructor needs a current GL context in GFX.gl. step writes the
 * surface height under the player into Player.me.waterZ, endStep rewrites the vertex data of the
 * shared tile mesh and of active splash meshes and then advances time, and render tiles the mesh
 * around the player. With Main.dynamicWater off, model stays null and render draws one flat quad
 * instead.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.GFX;
import graphics.VBO;
import graphics.Vertex;

import java.nio.ByteBuffer;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;

public class Water extends Entity{

	/**
	 * Set to the most recently constructed instance; render reads heights through it.
	 */
	public static Water me;

	VBO model;
	/**
	 * Each splash mesh covers a 2x2 block of tiles, so it has 2w+1 by 2h+1 vertices.
	 */
	VBO[] splash;

	/**
	 * Per splash slot: tile origin, splash centre in grid units inside the mesh, remaining
	 * intensity (active while above 0), and a radius factor.
	 */
	int[] splashXS, splashYS;
	double[] splashXP, splashYP;
	float[] splashInt, splashSize;
	int maxSplash = 2;

	float xScale, yScale;
	float zScale;
	int hRepeat, vRepeat;
	int w, h;
	double xSlope, ySlope;
	float time;

	public int reflectionMap;

	public Water(V3D pos){
		super(pos);

		me = this;
		setDepth(10000);

		reflectionMap = createReflectionMap();

		xScale = 192;
		yScale = 192;
		zScale = 16;
		w = 8;
		h = 8;
		xSlope = 0.5 * Math.PI;
		ySlope = 0.25 * Math.PI;
		hRepeat = 16;
		vRepeat = 16;

		if(Main.dynamicWater){
			// The wave phase steps by xSlope per column, and 8 * 0.5π = 4π (8 * 0.25π = 2π per
			// row), so a tile's last edge matches the next tile's first edge.
			model = makeModel(w + 1, h + 1);
		}else{
			model = null;
		}

		splash = new VBO[maxSplash];
		splashXS = new int[maxSplash];
		splashYS = new int[maxSplash];
		splashXP = new double[maxSplash];
		splashYP = new double[maxSplash];
		splashInt = new float[maxSplash];
		splashSize = new float[maxSplash];

		for(int i = 0; i < maxSplash; i++){
			splashXS[i] = 0; splashYS[i] = 0; splashXP[i] = 0; splashYP[i] = 0;
			splashInt[i] = 0;
			splashSize[i] = 0;
			splash[i] = makeModel(w * 2 + 1, h * 2 + 1);
		}

		System.gc();

	}


	/**
	 * Builds a flat w by h vertex grid spaced xScale by yScale, with z 0 and normals up, and two
	 * triangles per cell; endStep treats its vertex data as 6 floats per vertex: z at offset 2,
	 * normal at 3 to 5.
	 */
	private VBO makeModel(int w, int h){

		VBO model = new VBO(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLES, true, false, false, false, false, false);

		for(int j = 0; j < h; j++){
			for(int i = 0; i < w; i++){

				model.addVertex(new Vertex(new float[]{i * xScale, j * yScale, 0},
						new float[]{0,0,1}, null, null, null));

				// The last row and column only add vertices, so a 9-wide grid gives 8 cells per
				// row.
				if(j < h - 1 && i < w - 1){

					// True when exactly one of i and j is odd, which flips the cell diagonal in a
					// checkerboard; at (0,0) the diagonal runs from (i,j) to (i+1,j+1).
					if((!(i % 2 == 0)) ^ (!(j % 2 == 0))){
						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i);
						model.addIndex(j * w + i + 1);

						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					}else{
						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i);
						model.addIndex((j + 1) * w + i + 1);

						model.addIndex(j * w + i);
						model.addIndex(j * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					}

				}
			}
		}

		model.end();

		return model;
	}

	/**
	 * Creates a 128x128 RGBA cube map with linear filtering and edge clamping, filling all six
	 * faces through one reused byte buffer, and returns its texture name.
	 */
	public int createReflectionMap(){

		GL2 gl = GFX.gl;

		int[] in = new int[1];
		gl.glGenTextures(1, in, 0);

		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, in[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, 
				GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, 
				GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
		gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, 
				GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, 
				GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP, 
				GL2.GL_TEXTURE_WRAP_R, GL2.GL_CLAMP_TO_EDGE);

		int size = 128;
		byte[] data = new byte[size * size * 4];
		ByteBuffer dataBuf = ByteBuffer.wrap(data);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl1.png", dataBuf);
		// Rewinding puts the buffer position back to 0 so glTexImage2D reads the face from the
		// start.
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl0.png", dataBuf);
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl5.png", dataBuf);
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl4.png", dataBuf);
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl2.png", dataBuf);
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);


		GFX.imageToByteBufferRGBA("res/adHocTextures/refl3.png", dataBuf);
		dataBuf.rewind();
		gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 
				0, GL2.GL_RGBA8, size, size, 0, GL2.GL_RGBA, 
				GL2.GL_UNSIGNED_BYTE, dataBuf);

		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);

		return in[0];
	}


	public void step(){
		super.step();

		// Each tick the player gets the wave height under it, without splash ripples.
		Player.me.waterZ = getHeight(Player.me.pos.x(), Player.me.pos.y());

	}


	/**
	 * Converts world coordinates to grid units and applies the same two sines endStep uses, so the
	 * result stays within pos.z ± 2 * zScale (±32); at grid (0,0) with time 0 it returns pos.z.
	 */
	public double getHeight(double xPos, double yPos){

		xPos = (xPos - pos.x()) / xScale;
		yPos = (yPos - pos.y()) / yScale;

		return pos.z() - zScale * (float)(Math.sin(xSlope * xPos + time) + Math.sin(ySlope * yPos + time / 2f));

	}


	/**
	 * splashIndex must be below maxSplash (2). The duration becomes the starting intensity, and
	 * the origin tile puts the splash near the middle of the 2x2 mesh: x = 20 grid units gives (20
	 * - 4) / 8 = 2, so splashXS = 2 and splashXP = 20 - 16 = 4.
	 */
	public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration){
		splashInt[splashIndex] = splashDuration;

		double x = xPos - pos.x();
		x = x / xScale;
		double y = yPos - pos.y();
		y = y / yScale;

		splashXS[splashIndex] = (int)((x - w / 2) / w);
		splashYS[splashIndex] = (int)((y - h / 2) / h);
		splashXP[splashIndex] = x - splashXS[splashIndex] * w;
		splashYP[splashIndex] = y - splashYS[splashIndex] * h;
		splashSize[splashIndex] = size;

	}


	public void endStep(){

		if(model != null){

			float[] mainData = model.getVData();
			// One fixed length divides every normal, instead of a per-vertex length.
			float len = (float)Calc.dist(xSlope * xScale + ySlope * yScale, zScale, 0);

			int k = 0;
			for(int j = 0; j < h + 1; j++){
				for(int i = 0; i < w + 1; i++){

					double ii = i * xSlope + time;
					double jj = j * ySlope + time / 2f;

					// Same height formula as getHeight, relative to pos, because the mesh is drawn
					// translated to pos.
					mainData[k + 2] = -zScale * (float)(Math.sin(ii) + Math.sin(jj));

					// The x and y normal parts come from the cosines, the slopes of the two sines;
					// z is constant.
					mainData[k + 3] = zScale * (float)Math.cos(ii);
					mainData[k + 4] = zScale * (float)Math.cos(jj);
					mainData[k + 5] = (float)(xSlope * xScale + ySlope * yScale);

					mainData[k + 3] /= len;
					mainData[k + 4] /= len;
					mainData[k + 5] /= len;

					k += 6;
				}

			}

			model.requestUpdate();

			for(int l = 0; l < maxSplash; l++){

				if(splashInt[l] > 0){

					k = 0;
					float[] splashData = splash[l].getVData();

					// Squaring makes ripples fade faster as the intensity counts down; a duration
					// of 60 starts at 3600.
					float powInt = splashInt[l] * splashInt[l];

					// Radius in grid units: w / 2 = 4 times the splash size.
					double maxDist = (w / 2) * splashSize[l];

					for(int j = 0; j < h * 2 + 1; j++){
						for(int i = 0; i < w * 2 + 1; i++){

							// Maps splash vertex (i,j) onto the base vertex (i % w, j % h) with
							// row stride w + 1; (10,3) gives 6 * (9 * 3 + 2) = 174. The wave
							// repeats every w columns, so wrapping copies the correct wave.
							int m = 6 * ((w + 1) * (j % h) + (i % w));
							splashData[k + 2] = mainData[m + 2];
							splashData[k + 3] = mainData[m + 3];
							splashData[k + 4] = mainData[m + 4];
							splashData[k + 5] = mainData[m + 5];


							double dx = i - splashXP[l];
							double dy = j - splashYP[l];

							double dist = Calc.dist(dx, dy);

							// The dist > 0 test keeps the centre vertex from a division by zero
							// when dx and dy are normalised.
							if(dist < maxDist && dist > 0){
								dx /= dist;
								dy /= dist;
								// Weight falls linearly from 1/8192 at the centre to 0 at maxDist.
								double fac = (1 - dist / maxDist) / 8192f;
								double sine = powInt * Math.sin(splashInt[l] / 4f + dist) * fac;

								splashData[k + 2] += -128f * powInt * Math.cos(splashInt[l] / 4f + dist) * fac;
								splashData[k + 3] += sine * dx;
								splashData[k + 4] += sine * dy;
								splashData[k + 5] += powInt * fac;
							}

							k += 6;
						}

					}

					splash[l].requestUpdate();

					// Once the intensity reaches 0 or less the slot is skipped here, and render
					// draws plain tiles again.
					splashInt[l] -= Main.time;

				}
			}


		}


		time += 0.1f * Main.time;

		// The wrap point is 4 * PI. Since the second sine uses time / 2, both waves complete whole
		// periods there, so taking 4 * PI off gives no jump.
		if(time >= 4 * Math.PI){
			// The wrap point is 4π. Both waves complete whole periods there (the slower one uses
			// time / 2), so subtracting it causes no jump.
			time -= (float)(4 * Math.PI);
		}

	}


	public void render(){

		GL2 gl = GFX.gl;


		float wz;
		wz = (float) me.getHeight(Player.me.pos.x(), Player.me.pos.y());
		// Shadow alpha: 0 at or below the surface, reaching 1 at 48 units above it.
		float alpha = (float) Calc.limit((Player.me.pos.z() - wz) / 48f, 0, 1);


		if(model != null){

			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);

			gl.glDisable(GL2.GL_FOG);

			// Every water pixel drawn sets the stencil to 1, so the reflection and shadow later
			// land only on water.
			if(Main.useStencil){
				gl.glClearStencil(0);
				gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
				gl.glEnable(GL2.GL_STENCIL_TEST);
				gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
			}else{
				gl.glDepthMask(false);
				gl.glColor4f(1f, 1f, 1f, alpha);
				GFX.drawTexture(GFX.tex("shadow64"), 0, (float)Player.me.pos.x(), (float)Player.me.pos.y(),
						(float)getHeight(Player.me.pos.x(), Player.me.pos.y()), GFX.CENTER, 0.5f, 0.5f, 0);
				gl.glDepthMask(true);
			}

			// Shifts by half the repeat count so the 16x16 tile block is centred on the player; xS
			// is its integer start and xP the fraction used for fading its edges.
			double xP = (Player.me.pos.x() - pos.x()) / (w * xScale) - hRepeat / 2;
			double yP = (Player.me.pos.y() - pos.y()) / (h * yScale) - vRepeat / 2;
			int xS = (int)xP;
			int yS = (int)yP;
			xP = xP - xS;
			yP = yP - yS;


			// reflect skybox //

			float matmv[] = new float[16];
			float matcmt[] = new float[16];
			gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, matmv, 0);

			gl.glMatrixMode(GL2.GL_TEXTURE);


			// Copies the transposed upper 3x3 of the modelview with two axes swapped and one
			// negated, turning eye-space reflection vectors from GL_REFLECTION_MAP into the cube
			// map's frame.
			matcmt[0] = matmv[0]; matcmt[1] = matmv[8]; matcmt[2] = -matmv[4]; matcmt[3] = 0.0f;
			matcmt[4] = matmv[1]; matcmt[5] = matmv[9]; matcmt[6] = -matmv[5]; matcmt[7] = 0.0f;
			matcmt[8] = matmv[2]; matcmt[9] = matmv[10]; matcmt[10] = -matmv[6]; matcmt[11] = 0.0f;
			matcmt[12] = 0.0f; matcmt[13] = 0.0f; matcmt[14] = 0.0f; matcmt[15] = 1.0f;


			gl.glLoadMatrixf(matcmt, 0);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);

			gl.glEnable(GL2.GL_TEXTURE_CUBE_MAP);
			gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, reflectionMap);
			gl.glTexGenf(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
			gl.glTexGenf(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
			gl.glTexGenf(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
			gl.glEnable(GL2.GL_TEXTURE_GEN_R);

			// 0 at the surface up to 1 at 6144 units (1024 * 6) above it; the colour blends from
			// blue toward near white.
			float factor = (float) Calc.limit((Player.me.pos.z() - wz) / 1024f / 6f, 0, 1);
			float r = 0.35f * (1 - factor) + 0.95f * factor;
			float g = 0.6f * (1 - factor) + 0.95f * factor;
			float b = 0.72f * (1 - factor) + 0.99f * factor;
			float a = 1f;
			gl.glColor3f(r, g, b);

			// Four large squares, each a quarter of zFar, sit 2 * zScale below pos.z (the wave
			// trough) around the tile block, so water extends past it without covering the waves.
			double size = Camera.zFar / 4f;

			gl.glPushMatrix(); // corner expanse
			gl.glTranslated(pos.x() + w * xScale * (xS + hRepeat - 2 + xP) + size, 
					pos.y() + h * yScale * (yS + vRepeat - 2 + yP) - size, pos.z() - zScale * 2f);
			gl.glScaled(size, size, 1);
			GFX.unitSquareTesselated8.render();
			gl.glPopMatrix();

			gl.glPushMatrix(); 
			gl.glTranslated(pos.x() + w * xScale * (xS + 1 + xP) - size, 
					pos.y() + h * yScale * (yS + 1 + yP) + size, pos.z() - zScale * 2f);
			gl.glScaled(size, size, 1);
			GFX.unitSquareTesselated8.render();
			gl.glPopMatrix();

			gl.glPushMatrix();
			gl.glTranslated(pos.x() + w * xScale * (xS + 1 + xP) + size, 
					pos.y() + h * yScale * (yS + vRepeat - 2 + yP) + size, pos.z() - zScale * 2f);
			gl.glScaled(size, size, 1);
			GFX.unitSquareTesselated8.render();
			gl.glPopMatrix();

			gl.glPushMatrix();
			gl.glTranslated(pos.x() + w * xScale * (xS + hRepeat - 2 + xP) - size, 
					pos.y() + h * yScale * (yS + 1 + yP) - size, pos.z() - zScale * 2f);
			gl.glScaled(size, size, 1);
			GFX.unitSquareTesselated8.render();
			gl.glPopMatrix();


			// shove it all back //

			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());

			gl.glTranslatef(xS * w * xScale, yS * h * yScale, 0);

			for(int y = yS; y < yS + vRepeat; y++){
				for(int x = xS; x < xS + hRepeat; x++){

					// A tile inside the 2x2 area of an active splash is skipped; only the splash's
					// origin tile draws the splash mesh, which covers all four.
					boolean ok = true;
					for(int k = 0; k < maxSplash; k++){

						if(splashInt[k] > 0 && x >= splashXS[k] && y >= splashYS[k] &&
								x <= splashXS[k] + 1 && y <= splashYS[k] + 1){

							ok = false;

							if(x == splashXS[k] && y == splashYS[k]){
								splash[k].render();
							}
						}
					}


					if(ok){

						// Edge tiles fade by the fractional offset so the block slides smoothly:
						// xP = 0.25 gives the first column alpha 0.75 and the last 0.25.
						a = 1f;

						if(x == xS){
							a = (float) (a * (1 - xP));
						}
						if(y == yS){
							a = (float) (a * (1 - yP));
						}
						if(x == xS + hRepeat - 1){
							a = (float) (a * xP);
						}
						if(y == yS + vRepeat - 1){
							a = (float) (a * yP);
						}

						gl.glColor4f(r, g, b, a);
						model.render();
					}

					gl.glTranslatef(w * xScale, 0, 0);

				}

				// Steps back over the hRepeat tiles of the row and up one row.
				gl.glTranslatef(-(w * xScale * hRepeat), w * yScale, 0);

			}

			gl.glPopMatrix();


			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glDisable(GL2.GL_TEXTURE_GEN_S);
			gl.glDisable(GL2.GL_TEXTURE_GEN_T);
			gl.glDisable(GL2.GL_TEXTURE_GEN_R);
			gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
			gl.glDisable(GL2.GL_TEXTURE_CUBE_MAP);
			// Reset to identity so later texturing does not inherit the reflection rotation.
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);

			
			// shadow and player reflection on top of water //
			if(Main.useStencil){

				// Draws only where water set the stencil to 1, then zeroes each pixel drawn, so
				// the reflection and shadow blend at most once per pixel; depth testing is off so
				// they draw over the waves.
				gl.glStencilFunc(GL2.GL_EQUAL, 1, 0xFFFF);
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_ZERO);
				gl.glDisable(GL2.GL_DEPTH_TEST);

				Player.me.renderReflection();

				gl.glColor4f(1f, 1f, 1f, alpha);
				GFX.drawTexture(GFX.tex("shadow64"), 0, (float)Player.me.pos.x(), (float)Player.me.pos.y(),
						(float)getHeight(Player.me.pos.x(), Player.me.pos.y()), GFX.CENTER, 0.5f, 0.5f, 0);

			}


			gl.glPopAttrib();



		}else{

			// Without the mesh, one flat quad of size zFar is drawn at the water height under the
			// player, blended by the same height factor.
			gl.glDisable(GL2.GL_FOG);

			gl.glColor4fv(GFX.mix(new float[]{0.33f, 0.55f, 0.7f, 0.95f}, 
					new float[]{1, 1, 1, 0.75f}, 
					(float) Calc.limit((Player.me.pos.z() - wz) / 1024f / 6f, 0, 1)), 0);


			gl.glPushMatrix();
			gl.glTranslated(Player.me.pos.x(), Player.me.pos.y(), wz);
			double size = Camera.zFar;
			gl.glScaled(size, size, 1);
			GFX.unitSquare.render();
			gl.glPopMatrix();

			gl.glEnable(GL2.GL_FOG);

		}

	}



}
