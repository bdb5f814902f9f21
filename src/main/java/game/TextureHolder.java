/*
 * Wraps a MascotCapsule Texture built from raw bytes, passing forModel through, and disposes of it
 * in release.
 */
package game;

import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureHolder {
    
    public Texture texture;
    
    public TextureHolder(byte[] bytes, boolean forModel) {
        texture = new Texture(bytes, forModel);
    }
    
    /**
     * Release the texture.
     */
    public final void release() {
        texture.dispose();
    }
}
