/*
 * Wraps one Camera holding six int readings, read and written only through getters and setters;
 * since every field is an int, a value that was never set reads as 0.
 */
package com.dratalia.inspections.ui.response;

public class CameraInfoResp {
    private Camera camera;

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * A non-static inner class, so each Camera instance is tied to an enclosing CameraInfoResp and
     * can only be created through one.
     */
    public class Camera {
        private int event;
        private int fault;
        /**
         * These four fields start with a capital letter, yet their accessors use the usual
         * getLabelType form; the setters assign without this because the parameter differs from
         * the field only in case.
         */
        private int LabelType;
        private int DetSimilar;
        private int Angle90Res;
        private int AngleDet;

        public int getEvent() {
            return event;
        }

        public void setEvent(int event) {
            this.event = event;
        }

        public int getFault() {
            return fault;
        }

        public void setFault(int fault) {
            this.fault = fault;
        }

        public int getLabelType() {
            return LabelType;
        }

        public void setLabelType(int labelType) {
            LabelType = labelType;
        }

        public int getDetSimilar() {
            return DetSimilar;
        }

        public void setDetSimilar(int detSimilar) {
            DetSimilar = detSimilar;
        }

        public int getAngle90Res() {
            return Angle90Res;
        }

        public void setAngle90Res(int angle90Res) {
            Angle90Res = angle90Res;
        }

        public int getAngleDet() {
            return AngleDet;
        }

        public void setAngleDet(int angleDet) {
            AngleDet = angleDet;
        }
    }
}
