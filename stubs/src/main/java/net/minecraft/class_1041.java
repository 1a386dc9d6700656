// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Window: 1920x1080 pixels at GUI scale 2.
package net.minecraft;

public class class_1041 {
    public int method_4480() { return 1920; }
    public int method_4507() { return 1080; }
    public int method_4486() { return 960; }
    public int method_4502() { return 540; }
}
