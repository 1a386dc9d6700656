// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// PlayerEntity: abilities, main arm, name, messages.
package net.minecraft;

public class class_1657 extends class_1297 {
    private final class_1656 abilities = new class_1656();

    @Override
    public double method_5751() {
        return 1.62;
    }

    @Override
    public class_1299 method_5864() {
        return new class_1299(false);
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470("Player");
    }

    public String method_5820() {
        return method_5477().getString();
    }

    /** A message to the player: the chat, or the action bar when overlay is true. */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "actionbar: " : "chat: ") + message.getString());
    }
}
