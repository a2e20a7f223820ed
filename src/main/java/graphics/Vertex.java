/*
 * Holds one vertex's position, normal, color, texture-coordinate and tangent arrays, which
 * VBO.end() reads when packing its buffers.
 */
package graphics;

public class Vertex
{
	public float[] vertex;
	public float[] normal;
	public float[] color;
	public float[] texCoord;
	public float[] tangent;
	
	/**
	 * Creates a new empty Vertex
	 */
	public Vertex()
	{
		vertex = null;
		normal = null;
		color = null;
		texCoord = null;
		tangent = null;
	}
	public Vertex(float[] v, float[] n, float[] c, float[] t, float[] u)
	{
		vertex = v;
		normal = n;
		color = c;
		texCoord = t;
		tangent = u;
	}
	@Override
	public Vertex clone()
	{
		// Copies every array, so all five must be non-null; lazyClone instead shares them.
		return new Vertex(vertex.clone(), normal.clone(), color.clone(), texCoord.clone(), tangent.clone());
	}
	public Vertex lazyClone()
	{
		return new Vertex(vertex, normal, color, texCoord, tangent);
	}
}
