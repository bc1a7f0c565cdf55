/*
 * Shows a modal panel that walks the player through linking a Discord account: a welcome page, a
 * code-entry page, a spinner while DiscordLinkManager checks the code, then a success or error
 * page. The draw method method_25394 drives everything on each call. It measures a capped frame
 * time, polls the mouse and keys through GLFW, advances the open or close animation, recomputes
 * hover flags, then draws the overlay, drifting flag sprites, panel, current page and logo. Clicks
 * go to handleClick, which relies on the hover flags, so hit boxes must match the coordinates used
 * by the page drawers. Closing is deferred: startClose only sets a flag, and the screen is
 * dismissed once the close animation finishes.
 */
package com.ixnoza.translator.client;

import java.net.URI;
import java.util.Random;

import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class DiscordLinkScreen extends class_437 {
    /**
     * Texture ids in the "ixnoza_translator" namespace; drawTexBtn picks the normal or hover
     * texture of each pair from a hover flag.
     */
    private static final class_2960 TEX_BG_PANEL = class_2960.method_60655("ixnoza_translator", "textures/gui/bg_panel.png");
    private static final class_2960 TEX_BTN_DISCORD = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_discord_normal.png");
    private static final class_2960 TEX_BTN_DISCORD_H = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_discord_hover.png");
    private static final class_2960 TEX_BTN_ACCENT = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_accent_normal.png");
    private static final class_2960 TEX_BTN_ACCENT_H = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_accent_hover.png");
    private static final class_2960 TEX_BTN_NORMAL = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_normal.png");
    private static final class_2960 TEX_BTN_HOVER = class_2960.method_60655("ixnoza_translator", "textures/gui/btn_hover.png");
    private static final class_2960 TEX_FLOAT_EN = class_2960.method_60655("ixnoza_translator", "textures/gui/float_en.png");
    private static final class_2960 TEX_FLOAT_RU = class_2960.method_60655("ixnoza_translator", "textures/gui/float_ru.png");
    private static final class_2960 TEX_LANG_EN = class_2960.method_60655("ixnoza_translator", "textures/gui/lang_en.png");
    private static final class_2960 TEX_LANG_RU = class_2960.method_60655("ixnoza_translator", "textures/gui/lang_ru.png");
    private static final class_2960 TEX_LOGO_TITLE = class_2960.method_60655("ixnoza_translator", "textures/gui/logo_title.png");

    /**
     * Colours are packed ARGB; fillA and applyAlpha scale their top byte by the current animation
     * alpha instead of replacing it, unless that byte is zero.
     */
    private static final int C_BG_OVERLAY   = 0xD0000000;
    private static final int C_BG_PANEL      = 0xFF1A1A2A;
    private static final int C_CARD          = 0xFF252535;
    private static final int C_INPUT         = 0xFF1E1E2E;
    private static final int C_DISCORD       = 0xFF5865F2;
    private static final int C_ACCENT        = 0xFF00E5C3;
    private static final int C_ACCENT2       = 0xFF7B61FF;
    private static final int C_ACCENT_GLOW   = 0x2200E5C3;
    private static final int C_TEXT          = 0xFFFFFFFF;
    private static final int C_TEXT_SEC      = 0xFFAAAAAA;
    private static final int C_TEXT_MUTED    = 0xFF666680;
    private static final int C_BORDER        = 0xFF333355;
    private static final int C_SUCCESS       = 0xFF4ADE80;
    private static final int C_ERROR         = 0xFFEF4444;
    private static final int C_WARNING       = 0xFFFBBF24;

    /**
     * Panel size in pixels; the panel is centred by (width - PANEL_W) / 2, recomputed wherever it
     * is needed so it follows the current screen size.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 480;

    // ── Анимация открытия ──────────────────────────────────────────
    private float animProg = 0f;
    /**
     * Unbounded phase, raised by 2 per second, fed to sin for the glow effects and used as the
     * spinner's rotation.
     */
    private float pulse = 0f;
    /**
     * Wall-clock milliseconds of the previous draw; reset in method_25426 so the first frame after
     * opening does not see a large gap.
     */
    private long lastFrame = 0;

    // ── Анимация закрытия ──────────────────────────────────────────
    private float closeAnim = 0f;
    /**
     * Only startClose sets this; from then on the draw method stops advancing animProg and runs
     * closeAnim up to 1 before dismissing.
     */
    private boolean closing = false;

    // ── Снежинки-флаги ─────────────────────────────────────────────
    private static final int FC = 10;
    private final float[] fX  = new float[FC];
    private final float[] fY  = new float[FC];
    private final float[] fVX = new float[FC];
    private final float[] fVY = new float[FC];
    private final float[] fA  = new float[FC];
    private final float[] fS  = new float[FC];
    private final boolean[] fEN = new boolean[FC];
    /**
     * Guards initFloats so later calls of method_25426 keep the particles where they are.
     */
    private boolean floatInit = false;

    /**
     * WELCOME and ENTER_CODE switch back and forth by click; verifyCode moves ENTER_CODE to
     * VERIFYING, and the async result moves it to SUCCESS or ERROR.
     */
    private enum State { WELCOME, ENTER_CODE, VERIFYING, SUCCESS, ERROR }
    private State state = State.WELCOME;

    private class_342 codeInput;
    private String statusMsg = "";
    private String linkedUser = "";

    /**
     * Recomputed on every draw call; hClose is reset to false each time.
     */
    private boolean hJoinDiscord, hEnterCode, hVerify, hBack, hClose;
    /**
     * Previous mouse-button level, so a click is acted on only on the press edge rather than every
     * frame the button is held.
     */
    private boolean wasMousePressed = false;

    public DiscordLinkScreen() {
        super(class_2561.method_43470("Discord Link"));
    }

    @Override
    protected void method_25426() {
        // Resetting animProg here restarts the open animation whenever this method runs.
        lastFrame = System.currentTimeMillis();
        animProg = 0f;

        // Panel origin without the slide offset; drawEnterCode repositions the input each frame,
        // so these coordinates only set its first position.
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;

        int inputX = px + 110;
        int inputY = py + 130;

        codeInput = new class_342(field_22793, inputX, inputY, 200, 24,
            class_2561.method_43470("Код"));
        // Input holds at most six characters and stays hidden until the ENTER_CODE page is shown.
        codeInput.method_1880(6);
        codeInput.method_47404(class_2561.method_43470("XXXXXX"));
        codeInput.method_1862(false);
        // Only text that differs from its upper-case form is rewritten, so text that is already
        // upper-case passes through unchanged.
        codeInput.method_1863(s -> {
            if (!s.equals(s.toUpperCase()))
                codeInput.method_1852(s.toUpperCase());
        });
        // Registered as a child so it receives input and is drawn by the super.method_25394 call
        // at the end of the draw method.
        method_37063(codeInput);

        initFloats();
    }

    private void initFloats() {
        if (floatInit) return;
        floatInit = true;
        Random rng = new Random();
        for (int i = 0; i < FC; i++) {
            fX[i]  = rng.nextFloat() * field_22789;
            fY[i]  = rng.nextFloat() * field_22790;
            // Ranges: vx in [-0.175, 0.175), vy in (-0.33, -0.08] so every particle rises, alpha
            // 0.1 to 0.55, size 0.4 to 0.9, giving sprites of about 19 to 43 px; even indices use
            // the EN texture.
            fVX[i] = (rng.nextFloat() - 0.5f) * 0.35f;
            fVY[i] = -(rng.nextFloat() * 0.25f + 0.08f);
            fA[i]  = 0.1f + rng.nextFloat() * 0.45f;
            fS[i]  = 0.4f + rng.nextFloat() * 0.5f;
            fEN[i] = (i % 2 == 0);
        }
    }

    private void updateFloats(float dt) {
        Random rng = new Random();
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;
        for (int i = 0; i < FC; i++) {
            // Velocities are per frame at 60 fps, so they are scaled by 60 * dt; with dt capped at
            // 0.05 and vy = -0.2, a particle rises 0.6 px in that frame.
            fX[i] += fVX[i] * 60f * dt;
            fY[i] += fVY[i] * 60f * dt;
            // Inside the panel (10 px margin) a particle fades at 1.5 per second, so one at 0.5
            // vanishes in about a third of a second; outside it fades back in at 0.3 per second up
            // to 0.5.
            boolean inPanel = fX[i] > px + 10 && fX[i] < px + PANEL_W - 10
                           && fY[i] > py + 10 && fY[i] < py + PANEL_H - 10;
            if (inPanel) {
                fA[i] -= dt * 1.5f;
            } else {
                fA[i] = Math.min(fA[i] + dt * 0.3f, 0.5f);
            }
            // A particle that has faded out or drifted more than 60 px off screen respawns 20 px
            // below the bottom edge with alpha 0, so it fades in as it rises.
            if (fA[i] <= 0 || fX[i] < -60 || fX[i] > field_22789 + 60
                           || fY[i] < -60 || fY[i] > field_22790 + 60) {
                fX[i] = rng.nextFloat() * field_22789;
                fY[i] = field_22790 + 20;
                fVY[i] = -(rng.nextFloat() * 0.25f + 0.08f);
                fVX[i] = (rng.nextFloat() - 0.5f) * 0.3f;
                fA[i] = 0f;
                fS[i] = 0.4f + rng.nextFloat() * 0.5f;
                fEN[i] = (i % 2 == 0);
            }
        }
    }

    private void drawFloats(class_332 ctx) {
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;
        for (int i = 0; i < FC; i++) {
            // The 30 px margin here is wider than the 10 px fade margin, so particles just inside
            // the panel edge still draw while they fade.
            if (fA[i] <= 0.02f) continue;
            // Не рисуем, если частица глубоко внутри панели
            boolean deep = fX[i] > px + 30 && fX[i] < px + PANEL_W - 30
                        && fY[i] > py + 30 && fY[i] < py + PANEL_H - 30;
            if (deep) continue;
            // Sprite side is 48 px scaled by fS, drawn centred on the particle position.
            int sz = (int)(48 * fS[i]);
            ctx.method_25291(
                class_10799.field_56883,
                fEN[i] ? TEX_FLOAT_EN : TEX_FLOAT_RU,
                (int)fX[i] - sz/2, (int)fY[i] - sz/2,
                0, 0, sz, sz, sz, sz,
                toARGB(fA[i])
            );
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        long now = System.currentTimeMillis();
        // Frame time is capped at 0.05 s so a long stall does not jump the animations or particles
        // forward.
        float dt = Math.min((now - lastFrame) / 1000f, 0.05f);
        lastFrame = now;
        pulse += dt * 2f;

        long win = class_310.method_1551().method_22683().method_4490();
        // handleClick runs before the hover flags below are recomputed, so it acts on the flags
        // from the previous draw call.
        boolean mp = GLFW.glfwGetMouseButton(win, 0) == GLFW.GLFW_PRESS;
        if (mp && !wasMousePressed) handleClick(mx, my);
        wasMousePressed = mp;
        // Keys are polled by level, not by event; a held Enter re-calls verifyCode each frame,
        // which does nothing further once the state has left ENTER_CODE.
        if (GLFW.glfwGetKey(win, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS) startClose();
        if (state == State.ENTER_CODE && GLFW.glfwGetKey(win, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS)
            verifyCode();

        if (closing) {
            // At 6 per second the raw progress reaches 1 in about 0.17 s.
            closeAnim = Math.min(1f, closeAnim + dt * 6f);
            if (closeAnim >= 1f) {
                // Once the close animation completes, passes null to method_1507 and returns
                // without drawing this frame.
                class_310.method_1551().method_1507(null);
                return;
            }
        } else {
            animProg = Math.min(1f, animProg + dt * 6f);
        }

        // anim runs 0 to 1 while opening and 1 to 0 while closing; the panel slides in from 16 px
        // below its centred position as anim rises.
        float anim = closing ? (1f - easeOut(closeAnim)) : easeOut(animProg);
        int alpha = (int)(anim * 255);
        int px = (field_22789 - PANEL_W) / 2;
        int py = (int)((field_22790 - PANEL_H) / 2 + (1f - anim) * 16f);

        hClose       = false;
        // Must match the page layouts: on WELCOME, cy goes 55, +52+18 = 125, +16 = 141, +28 = 169,
        // three lines of 20 = 229, +10 = 239 for the Discord button, then +46 = 285.
        hJoinDiscord = inBtn(mx, my, px + 30, py + 239, 360, 36);
        hEnterCode   = inBtn(mx, my, px + 30, py + 285, 360, 36);
        hVerify      = inBtn(mx, my, px + 30, py + 180, 360, 36);
        // Back has two boxes: ERROR places it at 180+36+18+36 = 270, while ENTER_CODE places it at
        // 130+50+46 = 226 with height 32.
        hBack        = state == State.ERROR
            ? inBtn(mx, my, px + 30, py + 270, 360, 34)
            : inBtn(mx, my, px + 30, py + 226, 360, 32);

        // Dimming overlay whose alpha rises up to 0xD0 of 255 with the animation.
        ctx.method_25294(0, 0, field_22789, field_22790, withAlpha(0x000000, (int)(anim * 0xD0)));

        updateFloats(dt);
        drawFloats(ctx);

        fillA(ctx, px, py, px + PANEL_W, py + PANEL_H, C_BG_PANEL, alpha);
        // Three-pixel accent strip at the panel top, fading from full to one third of the alpha
        // downward, with a half-alpha line over the first row.
        for (int i = 0; i < 3; i++)
            fillA(ctx, px, py + i, px + PANEL_W, py + i + 1, C_ACCENT, alpha * (3 - i) / 3);
        fillA(ctx, px, py, px + PANEL_W, py + 1, C_ACCENT, alpha / 2);
        fillA(ctx, px,                  py, px + 1,           py + PANEL_H, C_BORDER, alpha);
        fillA(ctx, px + PANEL_W - 1,   py, px + PANEL_W,     py + PANEL_H, C_BORDER, alpha);
        fillA(ctx, px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, C_BORDER, alpha / 2);

        // Page is drawn after the panel background and before the logo, so the logo sits on top of
        // page content.
        switch (state) {
            case WELCOME    -> drawWelcome(ctx, px, py, mx, my, alpha, pulse);
            case ENTER_CODE -> drawEnterCode(ctx, px, py, mx, my, alpha, pulse);
            case VERIFYING  -> drawVerifying(ctx, px, py, alpha, pulse);
            case SUCCESS    -> drawSuccess(ctx, px, py, alpha, pulse);
            case ERROR      -> drawError(ctx, px, py, mx, my, alpha);
        }

        // Логотип 140×40 в левом верхнем углу панели
        int logoW = 140, logoH = 40;
        // Logo is drawn at 85% of the panel alpha.
        ctx.method_25291(
            class_10799.field_56883, TEX_LOGO_TITLE,
            px + 8, py + 8, 0, 0, logoW, logoH, logoW, logoH,
            toARGB((alpha / 255f) * 0.85f)
        );

        super.method_25394(ctx, mx, my, delta);
    }

    // ── Welcome ────────────────────────────────────────────────────
    private void drawWelcome(class_332 ctx, int px, int py, int mx, int my, int alpha, float pulse) {
        int cy = py + 55;
        int ic = 52;
        int ix = px + (PANEL_W - ic) / 2;
        // glow oscillates between 0.4 and 1.0 with pulse.
        float glow = (float) (Math.sin(pulse) * 0.3f + 0.7f);
        // Thirty nested squares at 4% each stack up, so the halo is most opaque at the centre
        // where every square overlaps.
        for (int r = 30; r > 0; r--)
            fillA(ctx, ix + ic/2 - r, cy + ic/2 - r, ix + ic/2 + r, cy + ic/2 + r,
                C_DISCORD, (int)(alpha * glow * 0.04f));
        fillA(ctx, ix, cy, ix + ic, cy + ic, C_DISCORD, alpha);
        drawTextC(ctx, "#", px + PANEL_W/2, cy + 14, C_TEXT, alpha);
        cy += ic + 18;

        drawTextC(ctx, "Привяжи Discord", px + PANEL_W/2, cy, C_TEXT, alpha);
        cy += 16;
        drawTextC(ctx, "к аккаунту Minecraft", px + PANEL_W/2, cy, C_TEXT_SEC, alpha);
        cy += 28;

        String[] lines = {
            "1. Зайди на Discord-сервер мода",
            "2. Используй команду /link",
            "3. Введи полученный код здесь"
        };
        for (String l : lines) {
            fillA(ctx, px + 24, cy - 2, px + PANEL_W - 24, cy + 12, C_CARD, alpha / 2);
            drawText(ctx, "›  " + l, px + 32, cy, C_TEXT_SEC, alpha);
            cy += 20;
        }
        cy += 10;

        drawTexBtn(ctx, TEX_BTN_DISCORD, TEX_BTN_DISCORD_H, hJoinDiscord, px + 30, cy, 360, 36, alpha);
        drawTextC(ctx, "Открыть Discord-сервер  ↗", px + PANEL_W/2, cy + 14, C_TEXT, alpha);
        cy += 46;

        drawTexBtn(ctx, TEX_BTN_NORMAL, TEX_BTN_HOVER, hEnterCode, px + 30, cy, 360, 36, alpha);
        drawTextC(ctx, "У меня есть код", px + PANEL_W/2, cy + 14,
            hEnterCode ? C_TEXT : C_TEXT_SEC, alpha);
    }

    // ── Enter Code ────────────────────────────────────────────────
    private void drawEnterCode(class_332 ctx, int px, int py, int mx, int my, int alpha, float pulse) {
        int cy = py + 70;
        drawTextC(ctx, "Введи код из Discord", px + PANEL_W/2, cy, C_TEXT, alpha);
        cy += 20;
        drawTextC(ctx, "6-значный код из команды /link", px + PANEL_W/2, cy, C_TEXT_MUTED, alpha);
        cy += 40;

        // Same x as in method_25426; the y is reapplied each frame so the input follows the slide
        // offset, and it is made visible here.
        int inputX = px + 110;
        fillA(ctx, inputX - 2, cy - 2, inputX + 202, cy + 28, C_ACCENT, alpha / 5);
        fillA(ctx, inputX, cy, inputX + 200, cy + 24, C_INPUT, alpha);
        fillA(ctx, inputX, cy, inputX + 200, cy + 1, C_ACCENT, alpha / 2);
        if (codeInput != null) {
            codeInput.method_46421(inputX);
            codeInput.method_46419(cy);
            codeInput.method_1862(true);
        }
        cy += 50;

        drawTexBtn(ctx, TEX_BTN_ACCENT, TEX_BTN_ACCENT_H, hVerify, px + 30, cy, 360, 36, alpha);
        // On hover the label switches to a dark colour instead of the accent colour.
        drawTextC(ctx, "Подтвердить", px + PANEL_W/2, cy + 14, hVerify ? 0xFF0A0A0F : C_ACCENT, alpha);
        cy += 46;

        drawTexBtn(ctx, TEX_BTN_NORMAL, TEX_BTN_HOVER, hBack, px + 30, cy, 360, 32, alpha);
        drawTextC(ctx, "← Назад", px + PANEL_W/2, cy + 12, C_TEXT_SEC, alpha);
    }

    // ── Verifying ─────────────────────────────────────────────────
    private void drawVerifying(class_332 ctx, int px, int py, int alpha, float pulse) {
        int cy = py + PANEL_H/2 - 40;
        int r = 22, cx2 = px + PANEL_W/2;
        // Twelve dots on a circle of radius 22 rotated by pulse; brightness i/12 makes the first
        // dot invisible and the rest brighten around the ring, giving a tail.
        for (int i = 0; i < 12; i++) {
            double angle = (i / 12.0) * Math.PI * 2 + pulse;
            int x1 = cx2 + (int)(Math.cos(angle) * r);
            int y1 = cy  + (int)(Math.sin(angle) * r);
            float bright = (i / 12f);
            fillA(ctx, x1 - 1, y1 - 1, x1 + 2, y1 + 2, C_ACCENT, (int)(alpha * bright));
        }
        cy += r + 22;
        drawTextC(ctx, "Проверяем код...", px + PANEL_W/2, cy, C_TEXT_SEC, alpha);
    }

    // ── Success ───────────────────────────────────────────────────
    private void drawSuccess(class_332 ctx, int px, int py, int alpha, float pulse) {
        int cy = py + PANEL_H/2 - 60;
        int r = 28, cx2 = px + PANEL_W/2;
        float glow = (float) (Math.sin(pulse) * 0.3f + 0.7f);
        // Halo squares shrink by 2 px from half-size 36, each at 3% of the glow-scaled alpha,
        // layered under the 28 px badge.
        for (int i = r + 8; i > 0; i -= 2)
            fillA(ctx, cx2 - i, cy - i, cx2 + i, cy + i, C_SUCCESS, (int)(alpha * glow * 0.03f));
        fillA(ctx, cx2 - r, cy - r, cx2 + r, cy + r, C_SUCCESS, alpha / 4);
        drawTextC(ctx, "✔", cx2, cy - 8, C_SUCCESS, alpha);
        cy += r * 2 + 16;
        drawTextC(ctx, "Discord привязан!", px + PANEL_W/2, cy, C_SUCCESS, alpha);
        cy += 16;
        // linkedUser is empty when the manager returned no username, so the line is skipped.
        if (!linkedUser.isEmpty())
            drawTextC(ctx, linkedUser, px + PANEL_W/2, cy, C_TEXT_SEC, alpha);
        cy += 30;
        drawTextC(ctx, "Окно закроется автоматически", px + PANEL_W/2, cy, C_TEXT_MUTED, alpha);
    }

    // ── Error ─────────────────────────────────────────────────────
    private void drawError(class_332 ctx, int px, int py, int mx, int my, int alpha) {
        int cy = py + PANEL_H/2 - 60;
        drawTextC(ctx, "✕", px + PANEL_W/2, cy, C_ERROR, alpha);
        cy += 36;
        drawTextC(ctx, "Ошибка привязки", px + PANEL_W/2, cy, C_ERROR, alpha);
        cy += 18;
        if (!statusMsg.isEmpty())
            drawTextC(ctx, statusMsg, px + PANEL_W/2, cy, C_TEXT_MUTED, alpha);
        cy += 36;
        drawTexBtn(ctx, TEX_BTN_NORMAL, TEX_BTN_HOVER, hBack, px + 30, cy, 360, 34, alpha);
        drawTextC(ctx, "Попробовать снова", px + PANEL_W/2, cy + 13, C_TEXT_SEC, alpha);
    }

    // ── Helpers ────────────────────────────────────────────────────

    private void drawTexBtn(class_332 ctx, class_2960 normal, class_2960 hover,
                             boolean hov, int x, int y, int w, int h, int alpha) {
        // Texture is tinted white, so only its opacity follows the animation alpha.
        ctx.method_25291(
            class_10799.field_56883,
            hov ? hover : normal,
            x, y, 0, 0, w, h, w, h,
            toARGB(alpha / 255f)
        );
    }

    private void handleClick(int mx, int my) {
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;
        if (hClose) { startClose(); return; }
        switch (state) {
            case WELCOME -> {
                if (hJoinDiscord) {
                    // Any exception from opening the invite URI is ignored, leaving the screen on
                    // WELCOME.
                    try { class_156.method_668().method_673(
                        URI.create("https://discord.gg/example")); } catch (Exception ignored) {}
                }
                // The Discord button ends at 275 and this one starts at 285, so one click cannot
                // trigger both.
                if (hEnterCode) { state = State.ENTER_CODE;
                    // Shows the input and gives it focus so typing goes straight into it.
                    if (codeInput != null) { codeInput.method_1862(true); codeInput.method_25365(true); method_25395(codeInput); } }
            }
            case ENTER_CODE -> {
                if (hVerify) verifyCode();
                if (hBack)   { state = State.WELCOME;
                    // Going back hides the input and clears its text.
                    if (codeInput != null) { codeInput.method_1862(false); codeInput.method_1852(""); } }
            }
            // Any click on the success page closes it early, before the timed close.
            case SUCCESS -> startClose();
            // Returns to WELCOME rather than ENTER_CODE; the previous code text is kept in the
            // input.
            case ERROR   -> { if (hBack) { state = State.WELCOME; statusMsg = ""; } }
            default -> {}
        }
    }

    private void verifyCode() {
        if (codeInput == null) return;
        String code = codeInput.method_1882().trim();
        // Codes shorter than four characters are ignored with no message; the input limit caps
        // them at six.
        if (code.length() < 4) return;
        state = State.VERIFYING;
        if (codeInput != null) codeInput.method_1862(false);
        // The result is handled through execute on the object returned by class_310.method_1551(),
        // so state changes happen there rather than inside the completion callback.
        DiscordLinkManager.getInstance().verifyCode(code).thenAccept(result -> {
            class_310.method_1551().execute(() -> {
                if (result.success()) {
                    linkedUser = DiscordLinkManager.getInstance().getLinkedDiscordUsername() != null
                        ? DiscordLinkManager.getInstance().getLinkedDiscordUsername() : "";
                    state = State.SUCCESS;
                    // A separate thread waits 2 s and then schedules startClose the same way; a
                    // click on the success page can close sooner.
                    new Thread(() -> {
                        try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                        class_310.method_1551().execute(this::startClose);
                    }).start();
                } else {
                    // Falls back to a fixed message when the result carries none.
                    statusMsg = result.message() != null ? result.message() : "Неверный код";
                    state = State.ERROR;
                }
            });
        });
    }

    private void startClose() { closing = true; }

    /**
     * Half-open ranges: a point at x + w or y + h is outside.
     */
    private boolean inBtn(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void fillA(class_332 ctx, int x1, int y1, int x2, int y2, int color, int alpha) {
        // Skips zero alpha and empty rectangles, then clamps; a colour alpha of 0xFF with alpha
        // 128 gives 128, while 0x80 with 128 gives 64.
        if (alpha <= 0 || x1 >= x2 || y1 >= y2) return;
        alpha = Math.max(0, Math.min(255, alpha));
        int origA = (color >> 24) & 0xFF;
        int fA = origA == 0 ? alpha : (origA * alpha / 255);
        ctx.method_25294(x1, y1, x2, y2, (fA << 24) | (color & 0x00FFFFFF));
    }

    private void drawTextC(class_332 ctx, String t, int cx, int y, int color, int alpha) {
        if (alpha <= 0) return;
        ctx.method_25300(field_22793, t, cx, y, applyAlpha(color, alpha));
    }

    private void drawText(class_332 ctx, String t, int x, int y, int color, int alpha) {
        if (alpha <= 0) return;
        ctx.method_25303(field_22793, t, x, y, applyAlpha(color, alpha));
    }

    /**
     * Same alpha rule as fillA, applied to text colours; callers do the zero-alpha check
     * themselves.
     */
    private int applyAlpha(int color, int alpha) {
        int origA = (color >> 24) & 0xFF;
        int a = origA == 0 ? Math.max(0, Math.min(255, alpha))
                           : (origA * Math.max(0, Math.min(255, alpha)) / 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Unlike applyAlpha, this replaces the alpha byte outright.
     */
    private int withAlpha(int rgb, int a) {
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Exponential ease: t = 0 gives 0, t = 0.5 gives about 0.969, and t >= 1 returns exactly 1
     * instead of 0.999.
     */
    private float easeOut(float t) {
        return t >= 1f ? 1f : 1 - (float) Math.pow(2, -10 * t);
    }

    /**
     * Left empty so nothing is drawn from it; the dimming comes from the overlay in the draw
     * method.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float pt) {}
    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return false; }
    /**
     * Routed to startClose, so this path also plays the close animation before dismissal.
     */
    @Override public void method_25419()    { startClose(); }

    /**
     * White with the given opacity; 0.85 becomes 216 after truncation, and values outside 0 to 1
     * are clamped.
     */
    private static int toARGB(float alpha) {
        int a = Math.max(0, Math.min(255, (int)(alpha * 255)));
        return (a << 24) | 0x00FFFFFF;
    }
}
