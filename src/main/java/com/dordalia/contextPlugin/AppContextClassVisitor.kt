/*
 * Rewrites a class so that each of its methods annotated with the descriptor
 * `GlobalConfig.DESC_APP_CONTEXT_HOOK_METHOD` begins with one static `registerAppContext` call per
 * helper name. `visit` records the class's internal name, which the per-method adapter later uses
 * as the owner of the emitted calls. Each method gets its own `AdviceAdapter`. Its annotation
 * callback sets a flag before any code is visited, and `onMethodEnter` reads that flag to decide
 * whether to emit the calls.
 */
package com.dordalia.contextPlugin

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class AppContextClassVisitor(
    private val helpers: Set<String>,
    classVisitor: ClassVisitor,
    api: Int = Opcodes.ASM9
) : ClassVisitor(api, classVisitor) {

    private var className: String = ""

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        // A null name becomes "", which would then be used as the call owner.
        className = name ?: ""
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        return object : AdviceAdapter(
            api,
            super.visitMethod(access, name, descriptor, signature, exceptions),
            access,
            name,
            descriptor
        ) {

            /**
             * Each method has its own adapter, so this flag never carries over between methods.
             */
            private var isHook = false

            override fun visitAnnotation(descriptor: String?, visible: Boolean): AnnotationVisitor {
                // Annotations are visited before the method body, so the flag is already set when
                // `onMethodEnter` runs.
                if (GlobalConfig.DESC_APP_CONTEXT_HOOK_METHOD == descriptor) {
                    isHook = true
                }
                return super.visitAnnotation(descriptor, visible)
            }

            override fun onMethodEnter() {
                super.onMethodEnter()
                if (!isHook) {
                    return
                }
                // Calls follow the set's iteration order. For a helper "Foo$$Helper.class", the
                // emitted call is
                // registerAppContext("com.dordalia.contextPlugin.compiler.helper.Foo$$Helper").
                helpers.forEach {
                    // strip the ".class" suffix
                    val realName = it.substring(0, it.length - GlobalConfig.CLAZZ.length)
                    val helperClass = "${GlobalConfig.PROXY_CLASS_PACKAGE_NAME}.$realName"
                    println("AppContextDispatcherPlugin:inject \n$helperClass#registerAppContext \ninto \n$className#$name")
                    // The LDC leaves the helper class name on the stack as the argument that the
                    // following static call consumes.
                    visitLdcInsn(helperClass)
                    visitMethodInsn(
                        INVOKESTATIC,
                        className,
                        GlobalConfig.METHOD_NAME_REGISTER_APP_CONTEXT,
                        GlobalConfig.DESC_INJECT_PARAMS,
                        false
                    )
                }
                // Clearing the flag ensures that any later `onMethodEnter` on this adapter emits
                // nothing.
                isHook = false
            }
        }
    }
}
