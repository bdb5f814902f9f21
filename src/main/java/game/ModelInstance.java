/*
 * Holds one MascotCapsule figure with its optional action table and textures, and draws it posed
 * by its own transform. The constructor hands the textures to the figure and starts action 0 at
 * time zero; advance adds elapsed time, and render turns that time into an animation frame, sets
 * the posture and draws inside a pushed matrix. dispose releases the figure and the action table
 * and drops the references.
 */
package game;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public final class ModelInstance {
        public Figure figure;
        private ActionTable actionTable;
        public Transform pose;
        private TextureHolder[] textures;
        private long elapsedTime;
        private int actionIndex;
        /**
         * When true, render wraps the frame value by the action's frame count.
         */
        public boolean loop;

        {
                this.loop = false;
        }


        public ModelInstance(byte[] figureBytes, byte[] actionBytes,
                        TextureHolder[] tex) {
                this.textures = tex;
                this.figure = new Figure(figureBytes);
                this.pose = new Transform();
                this.pose.reset();
                // Textures are optional; when given, their Texture objects go to the figure in the
                // same order.
                if (tex != null) {
                        Texture[] r = new Texture[tex.length];
                        for (int i = 0; i < tex.length; ++i) {
                                r[i] = tex[i].texture;
                        }
                        this.figure.setTexture(r);
                }

                if (actionBytes != null) {
                        this.actionTable = new ActionTable(actionBytes);
                }

                setAction(0);
        }


        public final void dispose() {
                this.pose = null;
                this.figure.dispose();
                if (this.actionTable != null) {
                        this.actionTable.dispose();
                        this.actionTable = null;
                }
                // Texture holders are only unreferenced here, not disposed.
                if (this.textures != null) {
                        for (int i = 0; i < this.textures.length; ++i) {
                                if (this.textures[i] != null) {
                                        this.textures[i] = null;
                                }
                        }
                        this.textures = null;
                }
        }


        private void setAction(int ac) {
                this.elapsedTime = 0L;
                this.actionIndex = ac;
        }


        public final void advance(long dt) {
                this.elapsedTime += dt;
        }


        public final void render() {
                Renderer3D.pushMatrix();
                if (this.actionTable != null) {
                        // The frame value is elapsed time shifted left by 10; looping takes it
                        // modulo getNumFrames, e.g. time 3 gives 3072, which becomes 1024 with
                        // 2048 frames.
                        int t = this.loop ? ((int) this.elapsedTime << 10)
                                        % this.actionTable.getNumFrames(this.actionIndex)
                                        : (int) this.elapsedTime << 10;

                        this.figure.setPosture(this.actionTable, this.actionIndex, t);
                }

                // The pose is multiplied in after pushMatrix and before popMatrix, which bracket
                // this figure's draw.
                Renderer3D.camera.multiply(this.pose);
                Renderer3D.renderActor(this);
                Renderer3D.popMatrix();
        }
}
