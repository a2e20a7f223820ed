/*
 * Holds the lighting colours, shininess and optional diffuse texture of one named material, and
 * loads them into the fixed-function OpenGL state of GFX.gl. Callers call enable(subimage) before
 * drawing and disable() afterwards. enable records which texture sub-image it bound so that
 * disable switches off that same one, and disable restores the GFX default material settings.
 */
package graphics;

import javax.media.opengl.GL2;

public class Material {
	public String mtllib;
	public String name;
	public int index;
	public float[] ambientColor;
	public float[] diffuseColor;
	public float[] specularColor;
	public float[] emitColor;
	public int specularWeight;
	public float alpha;
	boolean textureOverride = true; 

	private int currentTexSubimage;
	Tex diffuseTex;
	
	public Material( String mtllib, String name, int index ){
		this.mtllib = mtllib;
		this.name = name;
		this.index = index;
		ambientColor = GFX.WHITE;
		diffuseColor = GFX.WHITE;
		specularColor = GFX.BLACK;
		emitColor = GFX.BLACK;
		specularWeight = 32;
		diffuseTex = null;
		alpha = 1.0f;
	}
	
	public Material(
		String mtllib,
    	String name,
	    int index,
	    float[] ambient,
	    float[] diffuse, 
	    float[] specular, 
	    float specExp, 
	    float alpha,
	    String texName
		){
		
		this.mtllib = mtllib;
		this.name = name;
		this.index = index;
		this.ambientColor = GFX.alpha( ambient, 1.0f );
		this.diffuseColor = GFX.alpha( diffuse, alpha );
		this.specularColor = GFX.alpha( specular, 1.0f );
		this.emitColor = GFX.BLACK;
		// scale the 0..1000 specular exponent to OpenGL's 0..128 shininess range
		this.specularWeight = (int)( specExp * 128.0f / 1000.0f );
		this.diffuseTex = GFX.tex( texName );
		this.alpha = alpha;
		
	}
		
	
	/**
	 * Only the diffuse colour takes the new alpha; ambient and specular keep 1.0.
	 */
	public void setAlpha( float alpha ){
		this.diffuseColor = GFX.alpha( this.diffuseColor, alpha );
		this.alpha = alpha;
	}
	
	public void enable( int texSubimage ){
		
		GL2 gl = GFX.gl;
		
		gl.glEnable( GL2.GL_LIGHTING );

		// With override on and a texture present, the colour is white, and the material's diffuse
		// and ambient colours are not applied.
		if ( this.textureOverride && this.diffuseTex != null ){
			gl.glColor4fv( GFX.WHITE, 0 );
		} else {
			
			gl.glColorMaterial( GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE );
			gl.glColor4fv( this.diffuseColor, 0 );
			gl.glMaterialfv( GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, this.ambientColor, 0 );

		}
		
		gl.glMaterialfv( GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, this.emitColor, 0 );
		gl.glMaterialfv( GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, this.specularColor, 0 );
		gl.glMateriali( GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, this.specularWeight );

		if( this.diffuseTex != null ){
			// texSubimage must be a valid index into the texture array, or this throws.
			this.diffuseTex.tex[texSubimage].enable(gl);
			this.diffuseTex.tex[texSubimage].bind(gl);
		}
		
		
		// disable() reads this value, so it must follow the matching enable().
		this.currentTexSubimage = texSubimage;
		
	}
	
	public void disable(){
		
		GL2 gl = GFX.gl;
		
		// disable any material-specific data
		if( this.diffuseTex != null ){
			this.diffuseTex.tex[this.currentTexSubimage].disable(gl);
		}
		
		
		gl.glColorMaterial( GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE );
		gl.glMaterialfv( GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0 );
		gl.glMaterialfv( GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0 );
		gl.glMateriali( GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, GFX.specularWeight );
		gl.glColor4fv( GFX.WHITE, 0 );
	}
	
}
