/*
 * Stand-in for the Xposed framework's module loader (the framework cannot be had here): reads
 * META-INF/xposed/java_init.list, creates each named module, calls onModuleLoaded once for the
 * process and onPackageLoaded for each package loaded into it.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class XposedLoader {

    private final List<XposedModule> modules = new ArrayList<>();
    private boolean first = true;

    /** Loads the modules that moduleLoader lists, for process. */
    public XposedLoader(ClassLoader moduleLoader, String process) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> lists = moduleLoader.getResources("META-INF/xposed/java_init.list");
        while (lists.hasMoreElements()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) names.add(line.trim());
                }
            }
        }
        for (String name : names) {
            modules.add((XposedModule) moduleLoader.loadClass(name).getDeclaredConstructor().newInstance());
        }
        for (XposedModule m : modules) {
            m.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
                @Override public String getProcessName() { return process; }

                @Override public boolean isSystemServer() { return false; }
            });
        }
    }

    public int size() {
        return modules.size();
    }

    /** Tells every module that pkg was loaded with the class loader cl. */
    public void packageLoaded(String pkg, ClassLoader cl) {
        boolean isFirst = first;
        first = false;
        for (XposedModule m : modules) {
            m.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
                @Override public String getPackageName() { return pkg; }

                @Override public ClassLoader getDefaultClassLoader() { return cl; }

                @Override public boolean isFirstPackage() { return isFirst; }
            });
        }
    }
}
