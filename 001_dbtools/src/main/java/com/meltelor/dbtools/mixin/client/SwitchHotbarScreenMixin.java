/*
 * Adds a second fly-speed bar to Axiom's hotbar switch screen, 26 px beside the existing bar. The
 * click hook records which button was pressed, and when, in the screen's shadowed fields. Each
 * render frame reads those fields to apply held and dragged changes to
 * FlySpeedPresets.secondaryFlySpeed, then draws the bar. Both hooks rebuild the same layout from
 * the window size and the player's main arm, so their hit areas match.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.DBToolsConfig;
import com.meltelor.dbtools.client.DBToolsKeyBindings;
import com.meltelor.dbtools.client.FlySpeedPresets;
import com.moulberry.axiom.ClientEvents;
import com.moulberry.axiom.VersionUtilsClient;
import com.moulberry.axiom.packets.SupportedProtocol;
import com.moulberry.axiom.screen.SwitchHotbarScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(SwitchHotbarScreen.class)
public class SwitchHotbarScreenMixin {

    /**
     * The bar's own codes (4, 5, 6) are stored in the screen's clickedElementType field, so the
     * screen and this bar share one click state.
     */
    @Mutable @Shadow private int clickedElementType;
    @Mutable @Shadow private long clickedElementTime;
    @Mutable @Shadow private int clickedButton;

    @Unique private static final class_2960 DBTOOLS_SWAPPER_TEX = class_2960.method_60654("axiom:gui/hotbar_swapper.png");

    @Unique private static final int BAR_OFFSET  = 10;
    @Unique private static final int SEC_INCREASE = 4;
    @Unique private static final int SEC_DECREASE = 5;
    @Unique private static final int SEC_DRAG     = 6;

    @Unique
    private int dbtools$secondBarLeft(int barALeft, class_1306 mainArm) {
        // Places bar B 26 px (16 width plus 10 gap) right of bar A for field_6183 and 26 px left
        // otherwise; for example, barALeft 100 gives 126 or 74.
        return mainArm == class_1306.field_6183
                ? barALeft + 16 + BAR_OFFSET
                : barALeft - BAR_OFFSET - 16;
    }

    // ── RENDER ────────────────────────────────────────────────────────────────

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void dbtools$renderSecondaryBar(class_332 guiGraphics, int mouseX, int mouseY,
                                            float partialTick, CallbackInfo ci) {
        // Returns without drawing when the option is off or there is no player, so neither the bar
        // nor its held or dragged updates run.
        if (!DBToolsConfig.showSecondFlySpeedSlider) return;

        class_1657 player = class_310.method_1551().field_1724;
        if (player == null) return;

        boolean canAdjust = ClientEvents.serverSupportsProtocol(SupportedProtocol.SET_FLY_SPEED);
        class_1306 mainArm = player.method_6068();

        int guiWidth  = class_310.method_1551().method_22683().method_4486();
        int guiHeight = class_310.method_1551().method_22683().method_4502();
        int centerX   = guiWidth / 2;
        int mainX     = (mainArm == class_1306.field_6182) ? (centerX - 109) : (centerX + 109);
        int barALeft  = mainX - 8;
        int barTop    = guiHeight - 138;
        int barBLeft  = dbtools$secondBarLeft(barALeft, mainArm);

        // --- click / hold handling ---
        if (canAdjust) {
            // Bounds are inclusive: the increase button covers rows barTop..barTop+14, the
            // decrease button barTop+78..barTop+92, and the fill track lies between them.
            boolean secHovX = mouseX >= barBLeft && mouseX <= barBLeft + 16;
            boolean secIncHov = secHovX && mouseY >= barTop      && mouseY <= barTop      + 14;
            boolean secDecHov = secHovX && mouseY >= barTop + 78 && mouseY <= barTop + 78 + 14;

            // After a press is held for more than 300 ms over the same button, every frame adds or
            // subtracts delta: 0.005 for button 1, otherwise 0.0005. The result is clamped to
            // 0.0005..0.5.
            long held  = System.currentTimeMillis() - clickedElementTime;
            float delta = (clickedButton == 1) ? 0.005f : 0.0005f;

            if (secIncHov && clickedElementType == SEC_INCREASE && held > 300) {
                if (FlySpeedPresets.secondaryFlySpeed < 0.5f)
                    FlySpeedPresets.secondaryFlySpeed = Math.min(0.5f, FlySpeedPresets.secondaryFlySpeed + delta);
            } else if (secDecHov && clickedElementType == SEC_DECREASE && held > 300) {
                if (FlySpeedPresets.secondaryFlySpeed > 0.0005f)
                    FlySpeedPresets.secondaryFlySpeed = Math.max(0.0005f, FlySpeedPresets.secondaryFlySpeed - delta);
            } else if (clickedElementType == SEC_DRAG) {
                // Scales the raw cursor y by the ratio of method_4502 to method_4507, so it can be
                // compared with barTop in the same units.
                float mouseYF = (float) class_310.method_1551().field_1729.method_1604()
                        * class_310.method_1551().method_22683().method_4502()
                        / class_310.method_1551().method_22683().method_4507();
                // Maps the 64-pixel track to 0..1 with 0 at the bottom, squares it and scales to
                // 1..9.99. For example, a cursor 32 px above the bottom gives 0.5, speed 3.2475
                // and a stored value of 0.162375.
                float barAmt = (barTop + 78f - mouseYF) / 64f;
                barAmt = Math.max(0f, Math.min(1f, barAmt));
                float speed = 1f + 8.99f * barAmt * barAmt;
                FlySpeedPresets.secondaryFlySpeed = speed * 0.05f;
            }
        }

        // compute fill amount from secondaryFlySpeed (inverse of drag formula)
        float secSpeed = FlySpeedPresets.secondaryFlySpeed / 0.05f;
        float secAmount;
        // Stored values at or below 0.05 show an empty bar; above that the drag formula is
        // inverted, so 0.162375 gives (3.2475 - 1) / 8.99 = 0.25, whose square root is 0.5.
        if (secSpeed <= 1.0f) {
            secAmount = 0f;
        } else {
            secAmount = (float) Math.sqrt((secSpeed - 1.0f) / 8.99f);
            if (secAmount > 1.0f) secAmount = 1.0f;
        }

        // --- render value label above bar ---
        String pct;
        // A stored 0.5 gives secSpeed 10 and would print "1000%"; it is shown as "999%", the same
        // label a full drag (9.99) rounds to.
        if (secSpeed > 9.99999f && secSpeed < 10.00001f) {
            pct = "999%";
        } else {
            pct = Math.round(secSpeed * 100) + "%";
        }
        // Centres the label on the bar by offsetting half its text width from barBLeft + 9, and
        // draws it 10 px above the bar.
        guiGraphics.method_25303(class_310.method_1551().field_1772, pct,
                barBLeft + 9 - class_310.method_1551().field_1772.method_1727(pct) / 2,
                barTop - 10, 0xFFFFFF);

        // --- render bar widget ---
        boolean bHovX = mouseX >= barBLeft && mouseX <= barBLeft + 16;
        boolean bIncHov = bHovX && mouseY >= barTop      && mouseY <= barTop      + 14;
        boolean bDecHov = bHovX && mouseY >= barTop + 78 && mouseY <= barTop + 78 + 14;

        // Picks the sprite column for the increase button: 0 while dragging, 16 when the bar is
        // full, 32 when hovered, otherwise 0.
        int incOffset = (clickedElementType == SEC_DRAG) ? 0
                : (secAmount >= 0.99999) ? 16
                : (bIncHov ? 32 : 0);
        VersionUtilsClient.blit256(guiGraphics, DBTOOLS_SWAPPER_TEX, barBLeft, barTop, incOffset, 164, 16, 14);

        // Picks the sprite column for the decrease button: 16 while dragging, 0 when the bar is
        // empty, 32 when hovered, otherwise 16.
        int decOffset = (clickedElementType == SEC_DRAG) ? 16
                : (secAmount <= 0.00001) ? 0
                : (bDecHov ? 32 : 16);
        VersionUtilsClient.blit256(guiGraphics, DBTOOLS_SWAPPER_TEX, barBLeft, barTop + 78, decOffset, 242, 16, 14);

        // The top emptyPx rows come from column 0 and the rest from column 16 at the matching v
        // offset, so both parts line up; an amount of 0.5 gives 32 rows of each.
        int emptyPx = 64 - (int) Math.floor(secAmount * 64.0);
        VersionUtilsClient.blit256(guiGraphics, DBTOOLS_SWAPPER_TEX, barBLeft, barTop + 14, 0, 177, 16, emptyPx);
        VersionUtilsClient.blit256(guiGraphics, DBTOOLS_SWAPPER_TEX, barBLeft, barTop + 14 + emptyPx, 16, 177 + emptyPx, 16, 64 - emptyPx);

        // --- greyed-out overlay for unsupported servers ---
        if (!canAdjust) {
            // Darkens the whole 16×92 column with a translucent fill when the server lacks
            // SET_FLY_SPEED. The bar is still drawn underneath, and the click handler ignores it.
            guiGraphics.method_25294(barBLeft, barTop,
                    barBLeft + 16, barTop + 92, 0xAA000000);
        }

        // --- tooltip if key not bound ---
        if (DBToolsKeyBindings.toggleFlySpeedKey.method_1415()
                && mouseX >= barBLeft && mouseX <= barBLeft + 16
                && mouseY >= barTop    && mouseY <= barTop    + 92) {
            // Each line is wrapped to 200 px on its own and the pieces are joined, so the title
            // always starts its own line.
            List<class_2561> lines = List.of(
                    class_2561.method_43470("Swap Fly Speed"),
                    class_2561.method_43470("No keybind set. Configure in Options \u25b8 Controls \u25b8 Keybinds \u25b8 DBTools.")
            );
            List<class_5481> sequences = new ArrayList<>();
            for (class_2561 component : lines) {
                sequences.addAll(class_310.method_1551().field_1772.method_1728(component, 200));
            }
            guiGraphics.method_51447(class_310.method_1551().field_1772, sequences, mouseX, mouseY);
        }
    }

    // ── CLICK ─────────────────────────────────────────────────────────────────

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void dbtools$handleSecondaryBarClick(double mouseX, double mouseY, int mouseButton,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // Each early return leaves the callback unset, so the screen's own click handling still
        // runs.
        if (!DBToolsConfig.showSecondFlySpeedSlider) return;
        if (!ClientEvents.serverSupportsProtocol(SupportedProtocol.SET_FLY_SPEED)) return;
        if (class_310.method_1551().field_1724 == null) return;

        class_1657 player = class_310.method_1551().field_1724;
        class_1306 mainArm = player.method_6068();

        int guiWidth  = class_310.method_1551().method_22683().method_4486();
        int guiHeight = class_310.method_1551().method_22683().method_4502();
        int centerX   = guiWidth / 2;
        int mainX     = (mainArm == class_1306.field_6182) ? (centerX - 109) : (centerX + 109);
        int barALeft  = mainX - 8;
        int barTop    = guiHeight - 138;
        int barBLeft  = dbtools$secondBarLeft(barALeft, mainArm);

        // Only clicks inside bar B's column reset the shared click state below; clicks elsewhere
        // leave the screen's state as it was.
        if (mouseX < barBLeft || mouseX > barBLeft + 16) return;

        this.clickedElementType = 0;
        this.clickedElementTime = System.currentTimeMillis();
        this.clickedButton      = mouseButton;

        float curSec = FlySpeedPresets.secondaryFlySpeed;
        // Button 1 takes steps ten times larger than other buttons.
        float amount = (mouseButton == 1) ? 0.05f : 0.005f;

        if ((int) mouseY >= barTop && (int) mouseY <= barTop + 14) {
            // Steps get smaller at low speeds: amount / 10 below about 0.005, amount / 2 below
            // about 0.025. The value snaps to the next multiple of the step, capped at 0.5. For
            // example, a left click at 0.01 uses step 0.0025: 4 becomes 5, giving 0.0125.
            if (curSec < 0.5f) {
                float adj = curSec < 0.00499f ? amount / 10f
                        : curSec < 0.02499f ? amount / 2f
                        : amount;
                class_310.method_1551().method_1483()
                        .method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
                // Setting the return value cancels the screen's own handler for this click.
                FlySpeedPresets.secondaryFlySpeed = Math.min(0.5f, Math.round(curSec / adj + 1) * adj);
            }
            this.clickedElementType = SEC_INCREASE;
            cir.setReturnValue(true);
        } else if ((int) mouseY >= barTop + 78 && (int) mouseY <= barTop + 78 + 14) {
            if (curSec > 0.0005f) {
                // The <= thresholds make exactly 0.005 use the finer step: a left click gives step
                // 0.0005, 10 becomes 9, giving 0.0045. The floor is 0.0005.
                float adj = curSec <= 0.00501f ? amount / 10f
                        : curSec <= 0.02501f ? amount / 2f
                        : amount;
                class_310.method_1551().method_1483()
                        .method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
                FlySpeedPresets.secondaryFlySpeed =
                        Math.max(0.0005f, Math.round(curSec / adj - 1) * adj);
            }
            this.clickedElementType = SEC_DECREASE;
            cir.setReturnValue(true);
        } else if (mouseY > barTop + 14 && mouseY < barTop + 78) {
            this.clickedElementType = SEC_DRAG;
            cir.setReturnValue(true);
        }
    }
}
