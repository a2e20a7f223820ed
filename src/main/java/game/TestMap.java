/*
 * Builds a terrain entity from a height-map image: red sets each grid point's height, alpha marks
 * which points belong to the map, green picks the texture coordinate, and blue sets the vertex
 * shade. The constructor fills a full-detail triangle model and a coarser strip model. It then
 * places the player, scenery, fences and water, and stores itself in the static me. getHeight
 * interpolates over the same triangles from the model's vertex data. endStep uses it each frame to
 * push registered sphere entities out of the ground. Destroyed entities are dropped from the
 * listener lists through instanceDestroyed.
 */
package game;

import calc.V3D;

import game.derpy_branch.HFence;
import game.derpy_branch.MailBox;

import graphics.GFX;
import graphics.VBO;
import graphics.Vertex;

import io.IOH;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;

import main.Main;

import mechanics.DestructionListener;
import mechanics.Entity;

public class TestMap extends Entity implements DestructionListener{
	
	public static TestMap me;
	
	VBO model;
	VBO lowPolyModel;
	
	double xScale,yScale,zScale;
	int w,h;
	boolean [] inside;
	
	double friction;
	
	int texture;
	int target;
	
	public ArrayList<SphereEntity> preciseCollisionListeners;
	public ArrayList<SphereEntity> simpleCollisionListeners;
	
	public TestMap(V3D pos){
		super(pos);
		GL2 gl=GFX.gl;
		int[] temp=new int[1];
		gl.glGenTextures(1,temp,0);
		texture=temp[0];
		// When 3D textures are off, a four-texel 1D texture is used and green alone picks the
		// colour.
		target=Main.use3DTextures?GL2.GL_TEXTURE_3D:GL2.GL_TEXTURE_1D;
		gl.glBindTexture(target,texture);
		gl.glTexParameteri(target,GL2.GL_TEXTURE_MIN_FILTER,GL2.GL_LINEAR);
		gl.glTexParameteri(target,GL2.GL_TEXTURE_MAG_FILTER,GL2.GL_LINEAR);
		gl.glTexParameterf(target,GL2.GL_TEXTURE_WRAP_S,GL2.GL_REPEAT);
		if(Main.use3DTextures){
			gl.glTexParameterf(target,GL2.GL_TEXTURE_WRAP_T,GL2.GL_REPEAT);
			gl.glTexParameterf(target,GL2.GL_TEXTURE_WRAP_R,GL2.GL_REPEAT);
			
			// Four 256x256 RGB layers, read in order. rewind returns the position to 0 so the
			// whole buffer is uploaded as depth 4.
			ByteBuffer image=ByteBuffer.allocate(256*256*3*4);//WxHxRGB*(number of layers)
			GFX.imageToByteBufferRGB("res/adHocTextures/level0.png",image);
			GFX.imageToByteBufferRGB("res/adHocTextures/level1.png",image);
			GFX.imageToByteBufferRGB("res/adHocTextures/level2.png",image);
			GFX.imageToByteBufferRGB("res/adHocTextures/level3.png",image);
			image.rewind();
			
			gl.glTexImage3D(GL2.GL_TEXTURE_3D,0,GL2.GL_RGB8,256,256,4,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,image);
		}else{
			// Twelve bytes form four RGB texels, matching the width of 4 given to glTexImage1D.
			byte[]data={(byte)0xDB,(byte)0xCF,0x7B,0x3C, 0x5E,0x20,0x6E,(byte)0x87, 0x7E,(byte)0xE8,(byte)0xF3,(byte)0xFC};
			ByteBuffer image=ByteBuffer.wrap(data);
			gl.glTexImage1D(target,0,GL2.GL_RGB8,4,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,image);
		}
		
		gl.glBindTexture(target,0);
		
		me=this;
		setDepth(Integer.MAX_VALUE-1000);
		
		preciseCollisionListeners=new ArrayList<SphereEntity>();
		simpleCollisionListeners=new ArrayList<SphereEntity>();
		
		friction=Main.GROUND_FRICTION_STANDARD;
		
		String fname="derpyMap.png";
		
		try{
			// If this read throws, w, h and the scales stay 0, so getHeight returns NaN for every
			// point.
			BufferedImage image=GFX.makeARGBCopy(ImageIO.read(new File("res/maps/"+fname)));
			
			xScale=64;
			yScale=64;
			zScale=256*8;
			
			w=image.getWidth();
			h=image.getHeight();
			
			inside=new boolean[w*h];
			
			// Centres the grid of w by h points, spaced xScale by yScale, on the x-y origin.
			pos.set(-xScale*w/2,-yScale*h/2,0);
			
			
			float hRepeat=1f/8;
			float vRepeat=1f/8;
			
			int [] ps=new int[w*h];
			image.getRaster().getDataElements(0,0,w,h,ps);
			int[][] color=new int[w][h];
			float[][] height=new float[w][h];
			for(int i=0;i<w;i++){
				for(int j=0;j<h;j++){
					int c=ps[i+j*w];
					color[i][j]=c;
					// The red channel gives a height of 0..1, which becomes 0..2048 world units
					// when multiplied by zScale later.
					height[i][j]=((c&0xFF0000)>>>16)/255f;
				}
			}
			
			//surface normal, for each face, based on height
			V3D[][] normalU=new V3D[w-1][h-1];
			V3D[][] normalD=new V3D[w-1][h-1];
			for(int i=0;i<w-1;i++){
				for(int j=0;j<h-1;j++){
					// Cells with a transparent corner get null normals, and addAllowNull skips
					// them when vertex normals are summed.
					if(((color[i][j]&0xFF000000)==0)||((color[i+1][j]&0xFF000000)==0)||((color[i][j+1]&0xFF000000)==0)||((color[i+1][j+1]&0xFF000000)==0)){//if any corner has alpha==0
						normalU[i][j]=null;
						normalD[i][j]=null;
						continue;
					}
					// Checkerboard parity picks each cell's diagonal. The index generation and
					// getHeight use the same test, so all three must stay in step. Example: cell
					// (1,0) gives true, "\"; cell (0,0) gives false, "/".
					if((i%2==0)^(j%2==0)){//if slant \ 
						// Equals (-dz/dx, -dz/dy, 1) divided by zScale, since world dz is the
						// height difference times zScale; the direction is unchanged by the
						// division.
						normalU[i][j]=new V3D(
								-(height[i+1][j]-height[i][j])/xScale,
								-(height[i][j+1]-height[i][j])/yScale,
								1/zScale);
						normalU[i][j].normalize();
						normalD[i][j]=new V3D(
								-(height[i+1][j+1]-height[i][j+1])/xScale,
								-(height[i+1][j+1]-height[i+1][j])/yScale,
								1/zScale);
						normalD[i][j].normalize();
					}else{//if slants /
						normalU[i][j]=new V3D(
								-(height[i+1][j]-height[i][j])/xScale,
								-(height[i+1][j+1]-height[i+1][j])/yScale,
								1/zScale);
						normalU[i][j].normalize();
						normalD[i][j]=new V3D(
								-(height[i+1][j+1]-height[i][j+1])/xScale,
								-(height[i][j+1]-height[i][j])/yScale,
								1/zScale);
						normalD[i][j].normalize();
					}
				}
			}
			
			model=new VBO(GL2.GL_STATIC_DRAW,GL2.GL_TRIANGLES,true,true,false,true,true,false);
			
			for(int j=0;j<h;j++){
				for(int i=0;i<w;i++){
					// Sums the normals of every triangle that touches this vertex and normalizes
					// the sum below. The parity decides which triangle of each neighbouring cell
					// has this point as a corner.
					V3D normal=new V3D();
					if((i%2==0)^(j%2==0)){
						if(i<w-1&&j<h-1)normal.addAllowNull(normalU[i][j]);
						if(i>0&&j>0)normal.addAllowNull(normalD[i-1][j-1]);
						if(i>0&&j<h-1)normal.addAllowNull(normalU[i-1][j]);
						if(i<w-1&&j>0)normal.addAllowNull(normalD[i][j-1]);
					}else{
						if(i<w-1&&j<h-1)normal.addAllowNull(normalD[i][j]).addAllowNull(normalU[i][j]);
						if(i>0&&j>0)normal.addAllowNull(normalD[i-1][j-1]).addAllowNull(normalU[i-1][j-1]);
						if(i>0&&j<h-1)normal.addAllowNull(normalD[i-1][j]).addAllowNull(normalU[i-1][j]);
						if(i<w-1&&j>0)normal.addAllowNull(normalD[i][j-1]).addAllowNull(normalU[i][j-1]);
					}
					
					int c=color[i][j];
					// Non-transparent points are flagged inside. Other points get z 0 below, and
					// getHeight rejects cells touching them.
					if((color[i][j]&0xFF000000)!=0)inside[i+j*w]=true;
					
					float blue=(c&0xFF)/255f;
					// In 3D mode s and t repeat every 8 points. r comes from green: 255/318.75 =
					// 0.8.
					float[]texCoord=(target==GL2.GL_TEXTURE_3D)
						?new float[]{i*hRepeat,j*vRepeat,((c&0xFF00)>>>8)/318.75f}
						:new float[]{((c&0xFF00)>>>8)/318.75f,0,0};
					// Vertices are added row by row, so point (i,j) has index i+j*w. addIndex
					// here, the low-poly indices and getHeight all depend on that.
					model.addVertex(new Vertex(
							new float[]{(float)(i*xScale),(float)(j*yScale),inside[i+j*w]?(float)(height[i][j]*zScale):0},
							
							normal.normalize().toFloat(),
							new float[]{blue,blue,blue},
							
							texCoord,null));				
					// Each point not on the last row or column owns the cell to its lower right.
					if(j<h-1 && i<w-1){
						//construct triangle if 2x2 square of faces is valid at [i,j]
						if((color[i][j]&0xFF000000)==0||(color[i+1][j]&0xFF000000)==0||(color[i][j+1]&0xFF000000)==0||(color[i+1][j+1]&0xFF000000)==0){
							//no triangle if any point in 2x2 square of faces is invalid
							continue;
						}
						
						// The "\" split cuts along (i,j+1)-(i+1,j). The else branch cuts along
						// (i,j)-(i+1,j+1).
						if((i%2==0)^(j%2==0)){
							model.addIndex(i+(j+1)*w);
							model.addIndex(i+j*w);
							model.addIndex(i+1+j*w);
							
							model.addIndex(i+(j+1)*w);
							model.addIndex(i+1+j*w);
							model.addIndex(i+1+(j+1)*w);
						}else{
							model.addIndex(i+(j+1)*w);
							model.addIndex(i+j*w);
							model.addIndex(i+1+(j+1)*w);

							model.addIndex(i+j*w);
							model.addIndex(i+1+j*w);
							model.addIndex(i+1+(j+1)*w);
						}
					}	
				}
			}
			model.end();
			
			// Uses every 4th row and column without the alpha test, so transparent areas are drawn
			// at z 0. With w=9 the strip takes columns 0, 4 and 8.
			lowPolyModel=new VBO(model,GL2.GL_TRIANGLE_STRIP);
			int skip=4;
			// The j loop stops before h-skip so that the row j+skip never goes past the last row, h-1.
			for(int j=0;j<h-skip;j+=skip){
				// Each band after the first starts a new strip, so bands are not joined by stray
				// triangles.
				if(j!=0)lowPolyModel.addSequence(GL2.GL_TRIANGLE_STRIP);
				for(int i=0;i<w;i+=skip){
					lowPolyModel.addIndex(i+(j+skip)*w);
					lowPolyModel.addIndex(i+j*w);
				}
			}
			lowPolyModel.end();
			
		}catch(IOException e){
			System.err.println("Missing or corrupt height map: "+fname);
			e.printStackTrace();
		}System.gc();
		
		// Grid point (152,136) is converted to world units, and the player is placed 8 units above
		// the ground there. Spawning must follow model.end(), because getHeight reads the model's
		// vertex data.
		Player p = new Player(new V3D(pos.x()+(152)*xScale, pos.y()+(136)*yScale, getHeight(pos.x()+(152)*xScale, pos.y()+(136)*yScale)+8.0), Pony.MODEL_DERPY);
		addCollisionListener(p, true);
		addCollisionListener(Camera.me,false);
		
		spawnModel(146, 131, "tree1.obj", 24, 0);
		spawnModel(158, 130, "house2.obj", 72, 270);
		spawnModel(163, 126, "tree1.obj", 24, 45);
		spawnModel(168, 129, "house1.obj", 72, 10);
		spawnModel(172, 128, "house1.obj", 72, 30);
		spawnModel(178, 130, "house2.obj", 72, 250);
		spawnModel(183, 128, "house2.obj", 72, 320);
		spawnModel(134, 137, "house2.obj", 72, 225);
		spawnModel(146, 152, "tree1.obj", 24, 270);
		spawnModel(142, 147, "house1.obj", 72, 160);
		spawnModel(157, 142, "house1.obj", 72, 190);
		spawnModel(162, 141, "house2.obj", 72, 0);
		spawnModel(167, 142, "house1.obj", 72, 180);
		spawnModel(170, 143, "tree1.obj", 24, 0);
		spawnModel(177, 141, "house2.obj", 72, 100);
		spawnModel(182, 142, "house1.obj", 72, 180);
		spawnModel(203, 147, "tree1.obj", 24, 225);
	
		spawnFence(173, 132, 29);
		spawnFence(173, 139, 28);
		
		// The water surface sits at a quarter of zScale, 512.
		new Water(new V3D(-Camera.zFar/4, -Camera.zFar/4, zScale*1/4.));
	}
	
	private void spawnModel(double x, double y, String fileName, int scale, int rotation){
		new StaticModel(new V3D(pos.x()+ x*xScale, pos.y()+ y*yScale, getHeight(pos.x()+ x*xScale, pos.y()+ y*yScale)), 
				fileName, scale, V3D.Z, rotation);
		// Houses with x between 147 and 180 get a mailbox. One placed at y>136 gets it at row
		// 138.5 facing 0°. Otherwise it goes at row 132.5 facing 180°.
		if(x>147&&x<180&&fileName.startsWith("house")){
			if(y>136){
				rotation=0;
				y=132+0.5+6;
			}else{
				rotation=180;
				y=132.5;
			}
			new MailBox(new V3D(pos.x()+ x*xScale, pos.y()+ y*yScale, getHeight(pos.x()+ x*xScale, pos.y()+ y*yScale)),
					"mailbox.obj",2*8, V3D.Z, rotation);
		}
	}
	/**
	 * The xScale parameter is a length in grid cells and shadows the field. Example: 29 cells
	 * become 29*64 = 1856 world units.
	 */
	private void spawnFence(int x, int y, double xScale){
		HFence fence=new HFence(new V3D(pos.x()+ x*this.xScale, pos.y()+ y*yScale, getHeight(pos.x()+ x*this.xScale, pos.y()+ y*yScale)));
		fence.xScale=(float)(xScale*this.xScale);
	}
	
	@Override
	public void step() {
		super.step();
	}
	@Override
	public void endStep(){
		double x1,y1,z1,x2,y2,z2,x3,y3,z3;
		for(int k=0;k<preciseCollisionListeners.size();k++){
			//use 3 points on surface to find slope
			SphereEntity e=preciseCollisionListeners.get(k);
			// The three points lie on the sphere's radius at 0°, 120° and 240° (0.87 ≈ sin 60°).
			// The second triangle turns them by 30°. A NaN point skips the rest of this listener;
			// the first triangle's collision may already have applied.
			x1=e.pos.x()+e.radius;
			y1=e.pos.y();
			z1=getHeight(x1,y1);
			// Only this listener is skipped; later listeners still collide this frame.
			if(Double.isNaN(z1))continue;//outside range
			x2=e.pos.x()-.5*e.radius;
			y2=e.pos.y()-.87*e.radius;
			z2=getHeight(x2,y2);
			if(Double.isNaN(z2))continue;//outside range
			x3=e.pos.x()-.5*e.radius;
			y3=e.pos.y()+.87*e.radius;
			z3=getHeight(x3,y3);
			if(Double.isNaN(z3))continue;//outside range
			
			// The three zero vectors give the ground triangle no velocity.
			e.collisionTriangle(new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,friction);
			
			x1=e.pos.x();
			y1=e.pos.y()-e.radius;
			z1=getHeight(x1,y1);
			if(Double.isNaN(z1))continue;//outside range
			x2=e.pos.x()-.87*e.radius;
			y2=e.pos.y()+.5*e.radius;
			z2=getHeight(x2,y2);
			if(Double.isNaN(z2))continue;//outside range
			x3=e.pos.x()+.87*e.radius;
			y3=e.pos.y()+.5*e.radius;
			z3=getHeight(x3,y3);
			if(Double.isNaN(z3))continue;//outside range
			
			e.collisionTriangle(new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,friction);
		}
		for(int k=0;k<simpleCollisionListeners.size();k++){
			SphereEntity e=simpleCollisionListeners.get(k);
			double groundZ=getHeight(e.pos.x(),e.pos.y());
			if(Double.isNaN(groundZ))continue;
			// Collides when the ground lies between one radius below the centre and two radii
			// above it. Example: z=100 and r=10 match ground heights strictly between 90 and 130.
			if(e.pos.z()-e.radius<groundZ&&e.pos.z()+e.radius*2>groundZ){
				e.collide(new V3D(e.pos.p[0],e.pos.p[1],groundZ),V3D.ZERO,V3D.Z,0,friction);
			}
		}
	}
	
	public double getHeight(double x,double y){
		x-=pos.x();
		y-=pos.y();
		// The last row and column are excluded because every cell needs a neighbour at +1.
		if(x<0||y<0||x>=(w-1)*xScale||y>=(h-1)*yScale){
			return Double.NaN;
		}
		int xx=(int)(x/xScale);
		int yy=(int)(y/yScale);
		// All four corners must be inside. Otherwise the point is treated as off the map.
		if((!inside[xx+yy*w])
			||(!inside[(xx+1)+yy*w])
			||(!inside[(xx)+(yy+1)*w])
			||(!inside[(xx+1)+(yy+1)*w])){
			return Double.NaN;
		}
		//relative to square:
		double fx=x/xScale-xx;
		double fy=y/yScale-yy;
		// Heights come from the model's stored vertex z, at stride offset 2, so collisions match
		// the drawn surface.
		float[]data=model.getVData();
		if((xx%2==0)^(yy%2==0)){//if using \ slant, corners are:
			/*	B	C
			 * 	A	D
			 */
			if(fx+fy<1)//in A
				return pos.z()+(+fx*data[(xx+1+yy*w)*model.getVStride()+2]//D
							   +fy*data[(xx+(yy+1)*w)*model.getVStride()+2]//B
				    	       +(1-fx-fy)*data[(xx+yy*w)*model.getVStride()+2]//A
					);
			else//in C
				return pos.z()+((1-fy)*data[(xx+1+yy*w)*model.getVStride()+2]//D
								+(1-fx)*data[(xx+(yy+1)*w)*model.getVStride()+2]//B
								+(fx+fy-1)*data[(xx+1+(yy+1)*w)*model.getVStride()+2]//C
					);
		}else{//if using / slant, corners are:
			/*	B	C
			 *	A	D
			 */
			if(fy<fx)//in D
				return pos.z()+((1-fx)*data[(xx+yy*w)*model.getVStride()+2]//A
						+fy*data[(xx+1+(yy+1)*w)*model.getVStride()+2]//C
						+(fx-fy)*data[(xx+1+yy*w)*model.getVStride()+2]//D
					);
			else//in B
				return pos.z()+((1-fy)*data[(xx+yy*w)*model.getVStride()+2]//A
						+fx*data[(xx+1+(yy+1)*w)*model.getVStride()+2]//C
						+(fy-fx)*data[(xx+(yy+1)*w)*model.getVStride()+2]//B
					);
		}
	}
	
	public void addCollisionListener(SphereEntity listener,boolean precise){
		// Registering as a destruction listener lets instanceDestroyed remove the entity from both
		// lists.
		listener.addDestructionListener(this);
		if(precise){
			preciseCollisionListeners.add(listener);
		}else{
			simpleCollisionListeners.add(listener);
		}
	}
	public SphereEntity[]getCollisionListeners(){
		// Precise listeners come first, followed by the simple ones.
		SphereEntity[] result=new SphereEntity[preciseCollisionListeners.size()+simpleCollisionListeners.size()];
		preciseCollisionListeners.toArray(result);				
		SphereEntity[]concat=new SphereEntity[simpleCollisionListeners.size()];
		simpleCollisionListeners.toArray(concat);				
		System.arraycopy(concat,0,result,preciseCollisionListeners.size(),simpleCollisionListeners.size());
		return result;
	}
	private void removeCollisionListener(Entity e){
		preciseCollisionListeners.remove(e);
		simpleCollisionListeners.remove(e);
	}
	
	@Override
	public void render() {
		GL2 gl=GFX.gl;
		
		gl.glPushMatrix();
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		
		gl.glEnable(target);
		gl.glBindTexture(target,texture);
		
		// While Enter is held, the low-poly strips are drawn instead.
		if(!IOH.checkKey(KeyEvent.VK_ENTER)){//while held, use low poly
			model.render();
		}else{
			lowPolyModel.render();
		}
		
		gl.glBindTexture(target,0);
		gl.glDisable(target);
		
		gl.glPopMatrix();
		
		//render shadow directly on map
		if(!Main.useStencil){
			// The shadow is drawn with depth writes off and a small offset so it sits at the
			// player's ground height without hiding the terrain.
			gl.glDepthMask(false);
			GFX.loadOffsetMatrix(.001f,1);
			GFX.drawTexture(GFX.tex("shadow64"),0,(float)Player.me.pos.x(),(float)Player.me.pos.y(),(float)getHeight(Player.me.pos.x(),Player.me.pos.y()),
	    			GFX.CENTER,.5f,.5f,0);
			GFX.resetOffsetMatrix();
			gl.glDepthMask(true);
		}
	}

	@Override
	public void instanceDestroyed(Entity e) {
		removeCollisionListener(e);
	}
	
	public float[] getColor(double x,double y){
		x-=pos.x();
		y-=pos.y();
		if(x<0||y<0||x>=(w-1)*xScale||y>=(h-1)*yScale){
			return new float[]{1,1,1,1};
		}
		int xx=(int)(x/xScale);
		int yy=(int)(y/yScale);
		// Reads the vertex colour of the cell's lower corner (xx,yy). Points off the grid get
		// opaque white.
		int ind=(yy*w+xx)*model.getVStride()+model.getColorPointer();
		return new float[]{model.getVData()[ind],model.getVData()[ind+1],model.getVData()[ind+2],1};
	}
}
