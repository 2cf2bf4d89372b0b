// Stand-in for the agent's load-time weaver (the jar's Premain-Class): merges each @Weaving class into
// the same-named class the application loads. The original method is renamed and made private, and
// each OriginMethod.call*() calls it with this and the current parameter values.
package valvadex.agent;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    /** The plug-in class by the name of the class it is woven into. */
    private final Map<String, ClassNode> plugins = new HashMap<>();
    /** The plug-ins' inner classes by their new names. */
    private final Map<String, byte[]> inners = new HashMap<>();
    private final Method defineClass;

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Opens java.lang to this class's module, so that ClassLoader.defineClass can be called.
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(Weaver.class.getModule())),
                Set.of(), Map.of());
        inst.addTransformer(new Weaver(new File(Weaver.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
    }

    Weaver(File jar) throws Exception {
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
                ProtectionDomain.class);
        defineClass.setAccessible(true);
        Map<String, ClassNode> classes = new HashMap<>();
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = file.getInputStream(entry)) {
                        ClassNode node = new ClassNode();
                        new ClassReader(in).accept(node, 0);
                        classes.put(node.name, node);
                    }
                }
            }
        }
        Map<String, String> renames = new HashMap<>();
        for (ClassNode node : classes.values()) {
            if (node.invisibleAnnotations != null && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals(WEAVING))) {
                plugins.put(node.name, node);
            }
        }
        // The application has inner classes of its own under the same names (RestTemplate$1).
        for (String name : classes.keySet()) {
            int dollar = name.indexOf('$');
            if (dollar > 0 && plugins.containsKey(name.substring(0, dollar))) {
                renames.put(name, name.substring(0, dollar) + "$valvadex" + name.substring(dollar));
            }
        }
        SimpleRemapper remapper = new SimpleRemapper(renames);
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            ClassWriter writer = new ClassWriter(0);
            classes.get(rename.getKey()).accept(new ClassRemapper(writer, remapper));
            inners.put(rename.getValue(), writer.toByteArray());
        }
        for (String name : plugins.keySet()) {
            ClassNode remapped = new ClassNode();
            plugins.get(name).accept(new ClassRemapper(remapped, remapper));
            plugins.put(name, remapped);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        ClassNode plugin = plugins.get(className);
        if (plugin == null) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            for (MethodNode method : plugin.methods) {
                if (!method.name.startsWith("<")) {
                    weave(target, method);
                }
            }
            target.fields.addAll(plugin.fields);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            for (Map.Entry<String, byte[]> inner : inners.entrySet()) {
                if (inner.getKey().startsWith(className + "$")) {
                    byte[] b = inner.getValue();
                    defineClass.invoke(loader, inner.getKey().replace('/', '.'), b, 0, b.length, domain);
                }
            }
            Logger.println("Weaver", "woven " + className);
            return writer.toByteArray();
        } catch (Throwable t) {
            // The JVM drops a transformer's exception silently.
            Logger.println("Weaver", t);
            return null;
        }
    }

    private static void weave(ClassNode target, MethodNode method) {
        MethodNode copy = new MethodNode(method.access, method.name, method.desc, method.signature,
                method.exceptions.toArray(new String[0]));
        method.accept(copy);
        for (MethodNode original : target.methods) {
            if (original.name.equals(method.name) && original.desc.equals(method.desc)) {
                boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
                original.name = method.name + "$valvadex$origin";
                original.access = original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                for (AbstractInsnNode insn : copy.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                        copy.instructions.insert(insn, callOriginal(target.name, original, isStatic));
                        copy.instructions.remove(insn);
                    }
                }
                break;
            }
        }
        target.methods.add(copy);
    }

    /** Loads this and the parameters as they are now, then calls the renamed original. */
    private static InsnList callOriginal(String owner, MethodNode original, boolean isStatic) {
        InsnList call = new InsnList();
        int slot = 0;
        if (!isStatic) {
            call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
        }
        for (Type arg : Type.getArgumentTypes(original.desc)) {
            call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
        call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, original.name,
                original.desc, false));
        return call;
    }
}
