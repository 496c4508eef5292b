// Stand-in for the OLAP server library's per-thread context: a stack of the objects pushed by the
// caller; the library's tools report into the one on top.
package kd.bos.olapServer2.common

object OlapContext {
    private val stack = ThreadLocal.withInitial { ArrayDeque<Any>() }

    fun push(context: Any) = stack.get().addLast(context)

    fun pop(context: Any) {
        check(stack.get().lastOrNull() === context) { "The context popped is not the one on top" }
        stack.get().removeLast()
    }

    fun peek(): Any? = stack.get().lastOrNull()
}
