package graphics;

import calc.V3D;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * Builds vertex and index data on the CPU, then uploads it to GL buffers in end(); indices are
 * split into runs that each draw with their own face mode.
 */
public class VBO
{
	//temporary vertex info before finalization
	private ArrayList<Vertex> vertices;
	private ArrayList<Integer> indices;
	private int index;
	
	//whether or not the VBO data was altered since the last render
	boolean vboOutdated;
	
	//used for things that might use multiple facemodes (i.e. tetrahedra)
	//the modes in faceModes are used if the indices are flagged to change (faceModeIndices)
	ArrayList<Integer> faceModes;
	ArrayList<Integer> faceModeIndices;
	int updateMode;
	
	//vbo ids
	int totalNumVerts;
	int totalNumInds;
	int vbo;
	float[] vData;
	private float[] tangent;
	FloatBuffer vBuf;
	FloatBuffer tBuf;
	int ibo;
	int[] iData;
	IntBuffer iBuf;
	
	int vertexStride;  //stride between vertices
	private boolean remoteData; //data is stored in another VBO
	int vertexPointer;        //offset from beginning of vertex block to vertices
	int normalPointer;        //offset from beginning of vertex block to normal vectors
	boolean useNormal;        //whether or not we use normals
	int colorPointer;         //offset from beginning of vertex block to colors
	boolean useColor;         //whether or not we use a color
	boolean useAlpha;         //whether or not we use alpha values for colors
	int numColorComponents;   //how many values in a color
	int texCoordPointer;      //pointer from beginning of vertex block to texture coordinates
	boolean useTexCoord;      //whether or not we use texture coordinates
	boolean use3DTexCoord;    //whether or not we use 3D texture coordinates (otherwise 2D)
	int numTexCoordComponents;//how many values in a texture coordinate
	
	boolean useTangent;       //whether or not to use Tangent vectors
	/**
	 * Creates a VBO that shares the vertex data of another VBO but has its own indices.
	 */
	public VBO(VBO dataSrc, int faceMode)
	{
		remoteData = true;
		faceModes = new ArrayList<Integer>();
		faceModeIndices = new ArrayList<Integer>();
		faceModes.add(faceMode);
		updateMode = dataSrc.updateMode;
		useNormal = dataSrc.useNormal;
		useColor = dataSrc.useColor;
		useAlpha = dataSrc.useAlpha;
		useTexCoord = dataSrc.useTexCoord;
		use3DTexCoord = dataSrc.use3DTexCoord;
		useTangent = dataSrc.useTangent;
		tangent = dataSrc.tangent;
		vertices = null;
		indices = new ArrayList<Integer>();
		vertexPointer = dataSrc.vertexPointer;
		normalPointer = dataSrc.normalPointer;
		colorPointer = dataSrc.colorPointer;
		numColorComponents = dataSrc.numColorComponents;
		texCoordPointer = dataSrc.texCoordPointer;
		numTexCoordComponents = dataSrc.numTexCoordComponents;
		vbo = dataSrc.vbo;
		totalNumVerts = dataSrc.totalNumVerts;
		vData = dataSrc.vData;
		vBuf = dataSrc.vBuf;
		tBuf = dataSrc.tBuf;
		vertexStride = dataSrc.vertexStride;
		// vertices is null here, so addVertex and the implicit quad/triangle helpers can't be
		// used. Add indices explicitly with the index methods.
		vboOutdated = false;
	}
	
	/**
	 * Constructs a new VBO.  You must call end() when you are done defining this VBO so the appropriate buffers can be initialized.  You should NOT call "addIndex" if you plan to access the contained vertices by the order in which they were added (i.e. v1, v2, v3, v4, v5, v6 for the first quad; v7, v8, v9, v10, v11, v12; etc.).
	 * @param updateMode usage hint passed to glBufferData for the vertex data
	 * @param faceMode
	 * @param useNormal
	 * @param useColor
	 * @param useAlpha
	 * @param useTexCoord
	 * @param use3DTexCoord If the texture coordinates are to be 3D, set this to true. Otherwise, they will be 2D.
	 */
	public VBO(int updateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord, boolean useTangent)
	{
		remoteData = false;
		faceModes = new ArrayList<Integer>();
		faceModeIndices = new ArrayList<Integer>();
		faceModes.add(faceMode);
		this.updateMode = updateMode;
		this.useNormal = useNormal;
		this.useColor = useColor;
		this.useAlpha = useAlpha;
		this.useTexCoord = useTexCoord;
		this.use3DTexCoord = use3DTexCoord;
		this.useTangent = useTangent;
		tangent = null;
		vertices = new ArrayList<Vertex>();
		indices = new ArrayList<Integer>();
	}
	/**
	 * index counts the vertices added and is the next vertex's position.
	 */
	public void addVertex(Vertex v)
	{
		vertices.add(v);
		index++;
	}
	/**
	 * Uses the last three vertices added, so at least three must come first.
	 */
	public void triangle(boolean reverse)
	{
		if (reverse)
		{
			indices.add(index-1);
			indices.add(index-2);
			indices.add(index-3);
		}
		else
		{
			indices.add(index-3);
			indices.add(index-2);
			indices.add(index-1);
		}
	}
	public void triangle(int i1, int i2, int i3)
	{
		indices.add(i1);
		indices.add(i2);
		indices.add(i3);
	}
	public void quad(boolean reverse)
	{
		if (reverse)
		{
			// The face mode of the run being built is faceModes[size of faceModeIndices], since
			// addSequence appends one entry to each list.
			if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES)
			{
				// Two triangles over the last four vertices: (i-2,i-3,i-4) and (i-3,i-2,i-1),
				// which is the forward winding reversed.
				indices.add(index-2);
				indices.add(index-3);
				indices.add(index-4);
				
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);
			}
			else
			{
				indices.add(index-1);
				indices.add(index-2);
				indices.add(index-3);
				indices.add(index-4);
			}
		}
		else
		{
			if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES)
			{
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				
				indices.add(index-1);
				indices.add(index-2);
				indices.add(index-3);
			}
			else
			{
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);
			}
		}
		
	}
	public void quad(int i1, int i2, int i3, int i4)
	{
		if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES)
		{
			// Splits the quad into (i2,i3,i4) and (i3,i2,i1).
			indices.add(i2);
			indices.add(i3);
			indices.add(i4);
			
			indices.add(i3);
			indices.add(i2);
			indices.add(i1);
		}
		else
		{
			indices.add(i1);
			indices.add(i2);
			indices.add(i3);
			indices.add(i4);
		}
	}
	public void addIndex(int index)
	{
		indices.add(index);
	}
	public int getIndex()
	{
		return index;
	}
	public void requestUpdate()
	{
		vboOutdated = true;
	}
	/**
	 * Indices added after this call draw with newFaceMode. The current index count marks where the
	 * previous run ends.
	 */
	public void addSequence(int newFaceMode)
	{
		faceModes.add(newFaceMode);
		faceModeIndices.add(indices.size());
	}
	/**
	 * Finalizes the VBO and binds the appropriate buffers.
	 */
	public void end()
	{
		// Closes the last run so render() has one end offset per face mode. Without it the final
		// sequence would never be drawn.
		faceModeIndices.add(indices.size());
		int[] bufferContainer = new int[1];
		if (!remoteData)
		{
			// Pointers are byte offsets, so each is the float count so far times 4. With normals,
			// RGBA colour and 2D tex coords: normal 12, colour 24, tex coord 40, stride 12 floats,
			// which is 48 bytes.
			vertexPointer = 0;                                           //always starts at 0
			vertexStride = 3;                                            //3 floats for every vertex, to start
			normalPointer = vertexStride*4;                              //already know where normal pointer is
			if (useNormal)                                               
			{
				vertexStride += 3;                                       //normal is 3 more floats
			}
			colorPointer = vertexStride*4;                               //now know stride up to color pointer
			if (useColor)
			{
				vertexStride += 3;                                       //3 for regular color (RGB)
			}
			// Set even when useColor is false, so the shared constructor and render() always see 3
			// or 4.
			numColorComponents = 3;
			if (useColor && useAlpha)                                    //alpha color component
			{                                                            //same idea as .useNormal
				vertexStride++;                                          
				numColorComponents++;                                    
			}
			texCoordPointer = vertexStride*4;                            //now know stride up to texture coordinate pointer
			if (useTexCoord)                                             //u, v
			{                                                            //same idea as .useNormal
				vertexStride += 2;                                       
			}
			numTexCoordComponents = 2;
			// The third component is only counted when useTexCoord is also set; the flag on its
			// own still widens the stride.
			if (use3DTexCoord)
			{
				vertexStride++;
				numTexCoordComponents++;
			}
			GFX.gl.glGenBuffers(1, bufferContainer, 0);  //grab new id for the vbo
			vbo = bufferContainer[0];
			totalNumVerts = vertices.size();
			vData = new float[totalNumVerts*vertexStride];
			vBuf = FloatBuffer.wrap(vData);
			if (useTangent)
			{
				tangent = new float[totalNumVerts*3];
				tBuf = Buffers.newDirectFloatBuffer(tangent);
			}
			for (int i = 0; i < totalNumVerts; i++)
			{
				Vertex v = vertices.get(i);
				if (useTangent)
					tBuf.put(v.tangent);
				vBuf.put(v.vertex);
				if (useNormal)
				{
					vBuf.put(v.normal);
				}
				if (useColor)
				{
					// Four-component colours without alpha are cut to RGB, so every vertex writes
					// exactly the slot size worked out above.
					if (useAlpha || v.color.length == 3)
					{
						vBuf.put(v.color);
						//pad RGB colors with full opacity when alpha is used
						if (useAlpha && v.color.length == 3)
							vBuf.put((float)1);
					}
					else
						vBuf.put(new float[] {v.color[0],v.color[1],v.color[2]});
				}
				if (useTexCoord)
				{
					vBuf.put(v.texCoord);
				}
			}
			vBuf.rewind();
			if (useTangent)
				tBuf.rewind();
			// Vertices can't be added after end(); addVertex would throw on the null list.
			vertices = null;
			// From here on vertexStride is in bytes, which is why the getters divide by 4.
			vertexStride *= 4; //sizeof(float)
		}
		
		GFX.gl.glGenBuffers(1, bufferContainer, 0);  //grab new id for the ibo
		ibo = bufferContainer[0];
		totalNumInds = indices.size();
		iData = new int[totalNumInds];
		iBuf = IntBuffer.wrap(iData);
		for (int i = 0; i < totalNumInds; i++)
		{
			iBuf.put(indices.get(i));
		}
		iBuf.rewind();
		indices = null;
		bindBuffers();
		vboOutdated = false;
	}
	public float[] getVData()
	{
		return vData;
	}
	public void vDataUpdated()
	{
		vboOutdated = true;
	}
	private void bindBuffers()
	{	
		GL2 gl = GFX.gl;
		if (!remoteData)
		{
			int numBytes = vData.length*4; //4 = sizeof(float)
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo);
			gl.glBufferData(GL.GL_ARRAY_BUFFER, numBytes, vBuf, updateMode); //glBufferData(userBuffer location, size, buffer, static or dynamic)
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		}
		// Indices are always uploaded as static data whatever updateMode is.
		int numBytes = iData.length*4; //4 = sizeof(int)
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, ibo);
		gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, numBytes, iBuf, GL.GL_STATIC_DRAW);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	public void render()
	{
		GL2 gl = GFX.gl;
		// Rendering still goes ahead after this message.
		if (ibo == 0)
			System.err.println("VBO not finished!");
		
		if (useTangent)
		{
			// Tangents go to attribute 0 from a client-side direct buffer, not from the VBO.
			gl.glVertexAttribPointerARB(0, 3, GL.GL_FLOAT, false, 0, tBuf);
		}
		// Re-uploads vData after a caller changes it through getVData() and calls vDataUpdated()
		// or requestUpdate().
		if (vboOutdated)
		{
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo);
			gl.glBufferData(GL.GL_ARRAY_BUFFER, vData.length*4, vBuf, updateMode);
			gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
			vboOutdated = false;
		}
		
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vbo);
		
		gl.glVertexPointer(3, GL.GL_FLOAT, vertexStride, vertexPointer); //pointer to where 3D vertex coordinates are
		if (useNormal)
		{
			gl.glNormalPointer(GL.GL_FLOAT, vertexStride, normalPointer); //Pointer to where normal vectors are (if they're being used)
		}
		if (useColor)
		{
			gl.glColorPointer(numColorComponents, GL.GL_FLOAT, vertexStride, colorPointer); //Pointer to where color components are
		}
		if (useTexCoord)
		{
			gl.glTexCoordPointer(numTexCoordComponents, GL.GL_FLOAT, vertexStride, texCoordPointer); //Pointer to where texture components are
		}
		
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, ibo);
		
		
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal)
		{
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		}
		if (useColor)
		{
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		}
		if (useTexCoord)
		{
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		int end = 0;
		// Each run draws indices from the previous end offset up to its own. The offset is in
		// bytes, 4 per unsigned int.
		for (int i = 0; i < faceModeIndices.size(); i++)
		{
			int currentFaceMode = faceModes.get(i);
			int start = end;
			end =faceModeIndices.get(i);
			
			gl.glDrawElements(currentFaceMode, end-start, GL.GL_UNSIGNED_INT, start*4);
		}
		
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal)
		{
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		}
		if (useColor)
		{
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		}
		if (useTexCoord)
		{
			gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		}
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	/**
	 * Needs the same GL context that created the buffers.
	 */
	public void dispose(GL gl)
	{
		// The vertex buffer of a VBO built on another's data belongs to that VBO.
		if (!remoteData)
			gl.glDeleteBuffers(1, new int[] {vbo}, 0);
		gl.glDeleteBuffers(1, new int[] {ibo}, 0);
	}
	public void render(V3D center, double scale)
	{
		GFX.gl.glPushMatrix();
		
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(scale, scale, scale);
		render();
		GFX.gl.glPopMatrix();
	}
	/**
	 * Returns the stride in floats, which is only valid after end() has converted it to bytes.
	 */
	public int getVStride()
	{
		return vertexStride/4;
	}
	public int getVertexPointer()
	{
		return vertexPointer/4;
	}
	public int getNormalPointer()
	{
		return normalPointer/4;
	}
	public int getColorPointer()
	{
		return colorPointer/4;
	}
	public int getTexCoordPointer()
	{
		return texCoordPointer/4;
	}
}
