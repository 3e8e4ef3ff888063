/*
 * Hook callback in the classic shape, run by the libxposed module through XposedBridge.
 */
package io.github.solvatra.xiaobu.xp;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /** One call of the hooked method; a result set before the call skips the original. */
    public static final class MethodHookParam {
        public final Member method;
        public final Object thisObject;
        public final Object[] args;
        private final Hooks.Call call;

        MethodHookParam(Hooks.Call call) {
            this.call = call;
            this.method = call.member;
            this.thisObject = call.thisObject;
            this.args = call.args;
        }

        public Object getResult() {
            return call.result;
        }

        public void setResult(Object result) {
            call.result = result;
            call.throwable = null;
            call.returnEarly = true;
        }
    }
}
