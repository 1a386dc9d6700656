// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// ChatHud: messages are printed as the chat shows them.
package net.minecraft;

public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println("chat: " + message.getString());
    }

    /** The signature and indicator (class_7469, class_7591 in the game) are always null from the mod. */
    public void method_44811(class_2561 message, Object signature, Object indicator) {
        method_1812(message);
    }
}
