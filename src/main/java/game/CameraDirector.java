/*
 * Moves a camera node through scripted views of a car: update runs the view chosen by stage each
 * frame and then records which track node lies under the camera's x and z. Most views rebuild the
 * transform from the car's position and heading; others pin the camera to fixed world points or
 * play a timed sequence. resetCamera must run before stage 5, since the countdown flies from the
 * base point it stores, and moveToRandomPoint sets the node index that reachedNext tests. Stage 6
 * carries its sequence across frames in phase, phaseTimer and savedPose.
 */
package game;

/**
 * Scripted camera that places its transform according to the current stage.
 */
public final class CameraDirector extends Node {
        /**
         * Target that the car-relative views follow; it must be set before update runs such a
         * stage.
         */
        public Car car;
        /**
         * When 1, stages 0, 8 and 9 leave the transform as it is.
         */
        public int done;
        /**
         * Track node index set by moveToRandomPoint and used by reachedNext.
         */
        private int index;
        /**
         * Yaw accumulated by drift, a third of each dt.
         */
        public int spin;
        /**
         * Camera position stored by resetCamera as the start of the countdown.
         */
        public int baseX;
        public int baseY;
        public int baseZ;
        private Transform savedPose;
        /**
         * Time left in the stage 5 countdown, started at 4000 by resetCamera.
         */
        public int timer;
        /**
         * Yaw accumulated by riseCamera, half of each dt.
         */
        public int sweep;
        /**
         * Selects the view update runs; values outside 0 to 9 leave the transform untouched.
         */
        public int stage;
        /**
         * Track node under the camera, refreshed after each update.
         */
        public int trackNode;
        /**
         * Step of the stage 6 sequence and the time left in it; the constructor's 4600 is the
         * length of step 0.
         */
        public int phase;
        public int phaseTimer;

        /**
         * Gives the node its own transform plus a separate savedPose for stage 6.
         */
        public CameraDirector(ModelInstance model, int x, int y, int z, int rot) {
                super(x, y, z, rot);
                this.phaseTimer = 4600;
                this.savedPose = new Transform();
                super.transform = new Transform();
        }


        public final void update(long dt) {
                switch (this.stage) {
                        case 0:
                                orbitCamera();
                                break;
                        case 1:
                                lockCamera();
                                break;
                        case 2:
                                riseCamera(dt);
                                break;
                        case 3:
                                overhead();
                                break;
                        case 4:
                                tiltDown();
                                break;
                        case 5:
                                countdown(dt);
                                break;
                        case 6:
                                scriptedPan(dt);
                                break;
                        case 7:
                                drift(dt);
                                break;
                        case 8:
                                zoomIn();
                                break;
                        case 9:
                                dollyIn();
                                break;
                }
                // Elements 3 and 11 are the camera's x and z, the same elements lockCamera passes
                // as its position.
                this.trackNode = RaceGame.track.indexOfNode(RaceGame.track
                                .cellIndexAt(super.transform.getElement(3),
                                                super.transform.getElement(11)));
        }


        // stage 0 orbit
        private void orbitCamera() {
                if (this.done == 1) {
                        return;
                }
                // Pitch term from the car's vertical movement since the previous frame, doubled
                // and clamped at 0, so a falling car never tilts the camera below the base pitch.
                int angle = (RaceGame.toInternal(RaceGame.angleOf(this.car.y
                                - this.car.prevY, 5000L)) * 2);
                if (angle < 0) {
                        angle = 0;
                }
                // Maps the car angle modulo 368640 onto a 0 to 4095 range, e.g. 92160 gives 1024.
                int theto = ((this.car.angle % 368640 * 4096) / 368640);
                super.transform.reset();
                super.transform.translate(this.car.x, this.car.y, this.car.z);
                super.transform.rotate(0, 4096, 0, theto);
                // Pitch is 70 plus about angle * 4 / 360, e.g. angle 90 gives (4096 * 90 >> 10) =
                // 360, and 70 + 360 / 360 = 71.
                super.transform
                                .rotate(4096, 0, 0, 70 + ((4096 * angle) >> 10) / 360);
                // The camera sits further back as altitude grows, e.g. altitude 5000 puts it 2200
                // back and 700 up in the rotated frame.
                super.transform.translate(0, 700, -1700 - this.car.altitude / 10);

        }


        // stage 8
        private void zoomIn() {
                if (this.done == 1) {
                        return;
                }
                // Starts from the car's own transform, so the view rides with the car, rolled by
                // zoomFactor * 100.
                super.transform.copyFrom(this.car.transform);
                super.transform.translate(0, 200, 0);
                super.transform.rotate(0, 0, 4096,
                                (int) (this.car.zoomFactor * 100.0f));
                super.transform.scale(2396, 2396, 2396);
        }


        // stage 9
        private void dollyIn() {
                if (this.done == 1) {
                        return;
                }
                // Like zoomIn, but 400 up and 300 back with a fixed pitch of 100 and no roll.
                super.transform.copyFrom(this.car.transform);
                super.transform.translate(0, 400, -300);
                super.transform.rotate(4096, 0, 0, 100);
                super.transform.scale(2396, 2396, 2396);
        }


        // places the camera above the track node after the one the car is on
        public final void moveToRandomPoint() {
                // Takes the node after the one under the car, wrapped with floorMod so the last
                // node is followed by node 0.
                this.index = 1 + RaceGame.track.indexOfNode(RaceGame.track
                                .cellIndexAt(this.car.x, this.car.z));
                this.index = RaceGame.floorMod(this.index,
                                RaceGame.track.nodeIndices.length);

                int cell = RaceGame.track.nodeIndices[this.index];
                // Converts a cell index to a world position: column times 24700 for x and row
                // times 24700 for z, e.g. 10 columns and cell 23 give x 74100 and z 49400.
                int x = (cell % RaceGame.track.columns) * 24700;
                int z = (cell / RaceGame.track.columns) * 24700;

                super.transform.reset();
                // Resetting first clears any leftover rotation; the camera hovers 3000 above the
                // ground height.
                super.transform.translate(x, RaceGame.track.getHeightAt(x, z) + 3000,
                                z);
        }


        // stage 1
        private void lockCamera() {
                // Keeps the current position and turns toward the car with y as up, so it pairs
                // with the placement done by moveToRandomPoint.
                super.transform.lookAt(super.transform.getElement(3),
                                super.transform.getElement(7),
                                super.transform.getElement(11), this.car.x,
                                this.car.y, this.car.z, 0, 4096, 0);
        }


        /**
         * True once the car's node is the one after index, which is two nodes past where the car
         * was when moveToRandomPoint ran.
         */
        public final boolean reachedNext() {
                if (RaceGame.track.indexOfNode(RaceGame.track
                                .cellIndexAt(this.car.x, this.car.z)) == RaceGame
                                .floorMod(this.index + 1, RaceGame.track.nodeIndices.length)) {
                        return true;
                }
                return false;
        }


        // stage 2
        private void riseCamera(long dt) {
                // sweep grows by half of each dt and turns the camera around the car at a fixed
                // pitch, 2500 back.
                this.sweep = (int) (this.sweep + dt / 2);
                super.transform.reset();
                super.transform.translate(this.car.x, this.car.y, this.car.z);
                super.transform.rotate(0, 4096, 0, this.sweep);
                super.transform.rotate(4096, 0, 0, 200);
                super.transform.translate(0, 200, -2500);
        }


        // stage 3
        private void overhead() {
                super.transform.reset();
                super.transform.translate(this.car.x, this.car.y, this.car.z);
                // Follows the car's heading, offset to the side and up, then rolled by 300.
                super.transform.rotate(0, 4096, 0,
                                (this.car.angle % 368640 * 4096 / 368640));
                super.transform.translate(-500, 200, -200);
                super.transform.rotate(0, 0, 4096, 300);
        }


        // stage 4
        private void tiltDown() {
                super.transform.reset();
                super.transform.translate(this.car.x, this.car.y, this.car.z);
                // Rotates about x by 1024 and then backs off 5000 along the rotated z, so the
                // camera always stays 5000 from the car.
                super.transform.rotate(4096, 0, 0, 1024);
                super.transform.translate(0, 0, -5000);
        }


        /**
         * Takes the stage 0 pose (or keeps the current transform when done is 1) and stores its
         * position as the countdown's base point; call before switching to stage 5.
         */
        public final void resetCamera() {
                orbitCamera();
                this.baseX = super.transform.getElement(3);
                this.baseY = super.transform.getElement(7);
                this.baseZ = super.transform.getElement(11);
                this.timer = 4000;
        }


        // stage 5
        private void countdown(long dt) {

                // A sound plays only when timer lands exactly on a multiple of 1000, starting with
                // soundIds[4]; whether 3, 2 and 1 are hit depends on dt stepping onto them.
                if (this.timer % 1000 == 0) {
                        int sound = this.timer / 1000;
                        RaceGame.playSound(GameMIDlet.soundIds[sound]);
                }

                this.timer = (int) (this.timer - dt);
                if (this.timer < 0) {
                        this.timer = 0;
                }

                // tick rises from 0 to 1024 as timer falls from 4000 to 0, e.g. timer 2000 gives
                // 512.
                int tick = 1024 - (this.timer * 1024) / 4000;

                int targetY = this.baseY
                                + RaceGame.lerp(10000, 0, tick);

                int targetZ = this.baseZ;
                int targetX = this.baseX;

                int carHeight = 700;

                super.transform.reset();

                // Looks from the base point, raised by the lerp offset, at a spot 700 above the
                // car, then rolls by (1024 - tick) * 3, e.g. 1536 at tick 512 and 0 once timer
                // reaches 0.
                super.transform
                                .lookAt(targetX, targetY, targetZ, this.car.x,
                                                this.car.y + carHeight, this.car.z, 0,
                                                4096, 0);

                super.transform.rotate(0, 0, 4096, (1024 - tick) * 3);

        }


        // stage 6
        private void scriptedPan(long dt) {

                // phaseTimer counts down by dt; each step that runs out starts the next one with
                // the overshoot taken off, e.g. -30 in step 0 gives step 1 a time of 6970.
                this.phaseTimer = (int) (this.phaseTimer - dt);

                switch (this.phase) {

                        case 0: {
                                // tick grows towards 1024 as the phase runs out
                                int tick = 1024 - (this.phaseTimer * 1024) / 4600;

                                // Step 0 uses fixed world points only, not the car.
                                int eyeX = 500;
                                int eyeY = 6000 - RaceGame.lerp(0, 5400, tick);
                                int eyeZ = 31900;

                                int x = 500;
                                int y = 600;
                                int z = 29900 - RaceGame.lerp(5000, 0, tick);

                                super.transform
                                                .reset();
                                super.transform.lookAt(eyeX, eyeY, eyeZ, x, y, z, 0,
                                                4096, 0);
                                if (this.phaseTimer < 0) {
                                        this.phase = 1;
                                        this.phaseTimer = 7000 - RaceGame.absInt(this.phaseTimer);
                                        // The pose at the end of each moving step is saved as the
                                        // start of the next one.
                                        this.savedPose.copyFrom(super.transform);
                                }
                        }
                                break;
                        case 1: {
                                // turn around a point 2000 units ahead
                                int tick = 1024 - (this.phaseTimer * 1024) / 7000;

                                super.transform.reset();
                                super.transform.copyFrom(this.savedPose);
                                super.transform.translate(0, 0, 2000);

                                // The yaw from RaceGame.lerp(50, 2048, tick) is applied to the
                                // saved pose afresh each frame, so turning does not accumulate.
                                int angleTo = RaceGame.lerp(50, 2048, tick);
                                super.transform.rotate(0, 4096, 0, angleTo);
                                super.transform.translate(0, 0, -2000);

                                if (this.phaseTimer < 0) {
                                        this.phase = 2;
                                        this.phaseTimer = 9000 - RaceGame.absInt(this.phaseTimer);
                                        this.savedPose.copyFrom(super.transform);
                                }
                        }
                                break;
                        case 2: {
                                // wait
                                if (this.phaseTimer < 0) {
                                        this.phase = 3;
                                        this.phaseTimer = 2000 - RaceGame.absInt(this.phaseTimer);

                                }
                        }
                                break;

                        case 3: {
                                // up
                                int tick = 1024 - (this.phaseTimer * 1024) / 2000;
                                // Step 2 saves no pose, so the climb starts from the pose saved at
                                // the end of step 1, raised by RaceGame.lerp(0, 3500, tick).
                                super.transform.reset();
                                super.transform.copyFrom(this.savedPose);
                                super.transform.translate(0, 0 + RaceGame.lerp(0, 3500, tick),
                                                0);
                                if (this.phaseTimer < 0) {
                                        // Step 4 is terminal: nothing updates the transform
                                        // afterward, while phaseTimer keeps falling.
                                        this.phase = 4;

                                }
                        }
                                break;
                        case 4: {
                        }
                }

        }


        // stage 7
        private void drift(long dt) {
                // phaseTimer is only counted down here; spin adds a third of dt and circles the
                // camera around the fixed world point 997, 500, 30004 at pitch 100 and 1900 out.
                this.phaseTimer = (int) (this.phaseTimer - dt);
                this.spin = (int) (this.spin + dt / 3);
                super.transform.reset();
                super.transform.translate(997, 500, 30004);
                super.transform.rotate(0, 4096, 0, this.spin);
                super.transform.rotate(4096, 0, 0, 100);
                super.transform.translate(0, 0, -1900);
        }

}
