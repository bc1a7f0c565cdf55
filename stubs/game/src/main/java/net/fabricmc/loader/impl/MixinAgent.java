// Stand-in for Fabric Loader: the java agent that weaves the mods' mixins (real Mixin) into net.minecraft classes.
package net.fabricmc.loader.impl;

import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    static volatile Instrumentation instrumentation;
    static volatile IMixinTransformer transformer; // handed over by StandInMixinService.offer
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();

    private MixinAgent() {}

    /** The net.minecraft classes whose weaving failed (each one was defined unwoven). */
    public static List<String> failures() {
        return Collections.unmodifiableList(FAILURES);
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        instrumentation = inst;
        PrintStream out = System.out;
        System.setOut(System.err); // before main, stdout may be a Surefire fork's channel
        try {
            MixinBootstrap.init();
            for (String config : FabricLoader.getInstance().getMixinConfigs()) Mixins.addConfiguration(config);
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } finally {
            System.setOut(out);
        }
        if (transformer == null) throw new IllegalStateException("Mixin offered no transformer factory");
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Only net/minecraft classes reach Mixin, so a mixin aimed at a mod's own classes,
                // which Fabric Loader would weave, is not applied here.
                if (name == null || !name.startsWith("net/minecraft/")) return null;
                String dotted = name.replace('/', '.');
                try {
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    FAILURES.add(dotted + ": " + t);
                    System.err.println("!!! MIXIN WEAVING FAILED for " + dotted + " (the class is left unwoven) !!!");
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
