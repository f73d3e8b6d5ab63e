// Stand-in for Mojang's PoseStack, which cannot be had here. Nothing is drawn, so it does nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() { }
    public void popPose() { }
    public void translate(double x, double y, double z) { }
    public void scale(float x, float y, float z) { }
}
