/*
 * Adds one extra tab to the service tab list and keeps that tab's two preview columns matched to
 * the stored layout, all through reflection and an after-hook on the list getter. install resolves
 * the classes and methods into static fields and hooks the getter, whose result goes to apply,
 * then appendCustomTab, then syncCustomTabPreview. The last of these records the custom tab's
 * entity and index in customEntity and customTabPos, and later callers such as focusCheckedOn,
 * syncPreviewNow and realignCompose depend on them. Until a hooked call has recorded those fields,
 * they return -1, false or 0. Bean lookup tries the editor's cached pick, then the tab's own
 * lists, then the persisted pick.
 */
package io.github.solvatra.xiaobu;

import android.content.Context;
import android.text.TextUtils;

import io.github.solvatra.xiaobu.xp.XC_MethodHook;
import io.github.solvatra.xiaobu.xp.XposedBridge;
import io.github.solvatra.xiaobu.xp.XposedHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Hooks DefaultServiceListEntity.getDefaultServiceList to append a custom tab and
 * keep its two preview columns in line with the stored layout, gated on the
 * "model" feature.
 */
final class DefaultServiceHook {

  /**
   * Has only static members and is never instantiated.
   */
  private DefaultServiceHook() {}

  /**
   * Class names passed to classOf in install; a class that cannot be found leaves its dependent
   * method handles null.
   */
  private static final String CLS_LIST = "com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity";
  private static final String CLS_ENTITY = "com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity";
  private static final String CLS_BEAN = "com.oplus.ums.groupcard.defaultservice.bean.ServiceBean";
  private static final String CLS_CONFIG = "com.oplus.ums.groupcard.defaultservice.bean.CardConfigInfo";
  /**
   * Used when the chosen right bean has no readable name. Tabs are recognised as custom by the
   * "系统工具+" prefix, except the exact name "系统工具+应用建议".
   */
  private static final String CUSTOM_TAB_NAME = "系统工具+月历";

  /**
   * Reflective handles filled once by install. Any of them may be null after a failed lookup, and
   * invoking a null handle throws, so most callers wrap the calls in try blocks.
   */
  private static Method mGetDefaultServiceList;
  private static Method mGetComposeName;
  private static Method mGetComposeServices;
  private static Method mGetOptionalServices;
  private static Method mGetServiceId;
  private static Method mGetName;
  private static Method mGetType;
  private static Method mGetSize;
  private static Method mGetCardConfig;
  private static Method mGetIndex;
  private static Method mGetShouldFilter;
  private static Method mGetCheckedPosition;

  /**
   * Setters used to copy one bean's fields into another in place, without replacing list elements.
   */
  private static Method mSetServiceId;
  private static Method mSetName;
  private static Method mSetType;
  private static Method mSetSize;
  private static Method mSetCardConfig;
  private static Method mUpdateChecked;

  /**
   * These flags only record that the entity or bean class was found, not that every method on it
   * resolved.
   */
  private static volatile boolean sEntityReady;
  private static volatile boolean sBeanReady;
  /**
   * Built lazily by newBeanFromColumn on first use and reused afterwards.
   */
  private static Constructor<?> sBeanCtor;
  private static Class<?> sEntityCls;
  private static Class<?> sBeanCls;
  private static Class<?> sListCls;
  private static Class<?> sConfigCls;

  /**
   * Service ids tried in this order for the right column; the first one found in tab 0's optional
   * list is used.
   */
  private static final String[] CUSTOM_RIGHT_CANDIDATES = {
    "536875395",
    "536878567",
    "536877066",
    "536877064",
    "536877063",
    "536877065",
  };

  /**
   * Custom tab entity and its position in the tab list, written by the hook path; -1 means the
   * position is not known yet. The volatile fields let other entry points see values the hook
   * wrote.
   */
  volatile static Object customEntity;
  volatile static int customTabPos = -1;
  /**
   * The list owner captured from the hooked call; focusCheckedOn calls updateCheckedPosition on
   * it.
   */
  volatile static Object sListEntity;
  /**
   * When true, the next hooked list call rewrites the preview and clears it; syncPreviewNow clears
   * it as well.
   */
  volatile static boolean pendingPreviewSync = false;

  // a missing class or method is logged and yields null; dependent steps skip themselves
  private static Class<?> classOf(ClassLoader cl, String feature, String name) {
    try {
      return XposedHelpers.findClass(name, cl);
    } catch (Throwable t) {
      Diag.always("model", "class missing: " + name + " (" + feature + ") " + t);
      return null;
    }
  }

  /**
   * getMethod only finds public methods, including inherited ones. A null class returns null
   * without logging, because classOf already reported the missing class.
   */
  private static Method methodOf(Class<?> clazz, String name, Class<?>... pt) {
    if (clazz == null) return null;
    try {
      return clazz.getMethod(name, pt);
    } catch (Throwable t) {
      String simple = clazz.getSimpleName();
      Diag.log("model", "missing method " + simple + "." + name + " " + t);
      XposedBridge.log("XiaoBuUnlocker: missing method " + simple + "." + name + " " + t);
      return null;
    }
  }

  /**
   * Passes ok through unchanged and logs the skipped step only when it is false.
   */
  private static boolean need(boolean ok, String feature, String thing) {
    if (!ok) Diag.log("model", "skip: " + thing + " (" + feature + " missing)");
    return ok;
  }

  /**
   * Order matters: classes, then method handles, then the static class fields and readiness flags,
   * and only then the hook. The helpers therefore have their handles even when the hook itself is
   * skipped.
   */
  static void install(ClassLoader cl) {
    Class<?> listCls = classOf(cl, "tab list", CLS_LIST);
    Class<?> entityCls = classOf(cl, "tab entity", CLS_ENTITY);
    Class<?> beanCls = classOf(cl, "service bean", CLS_BEAN);
    Class<?> configCls = classOf(cl, "card config", CLS_CONFIG);

    mGetDefaultServiceList = methodOf(listCls, "getDefaultServiceList");
    mGetComposeServices = methodOf(entityCls, "getComposeServices");
    mGetOptionalServices = methodOf(entityCls, "getOptionalServices");
    mGetServiceId = methodOf(beanCls, "getServiceId");
    mGetName = methodOf(beanCls, "getName");
    mGetType = methodOf(beanCls, "getType");
    mGetSize = methodOf(beanCls, "getSize");
    mGetCardConfig = methodOf(beanCls, "getCardConfigInfo");

    mSetServiceId = methodOf(beanCls, "setServiceId", String.class);
    mSetName = methodOf(beanCls, "setName", String.class);
    mSetType = methodOf(beanCls, "setType", int.class);
    mSetSize = methodOf(beanCls, "setSize", int.class);
    mSetCardConfig = methodOf(beanCls, "setCardConfigInfo", configCls);

    mGetComposeName = methodOf(entityCls, "getComposeName");
    mGetIndex = methodOf(entityCls, "getIndex");
    mGetShouldFilter = methodOf(entityCls, "getShouldFilter");
    mGetCheckedPosition = methodOf(entityCls, "getCheckedPosition");
    mUpdateChecked = methodOf(listCls, "updateCheckedPosition", int.class, int.class);

    sEntityCls = entityCls;
    sListCls = listCls;
    sBeanCls = beanCls;
    sConfigCls = configCls;
    sEntityReady = (entityCls != null);
    sBeanReady = (beanCls != null);

    // Without the getter there is nothing to hook. The log says whether the class or only the
    // method was absent.
    if (mGetDefaultServiceList == null) {
      String why =
          listCls == null ? "class missing: " + CLS_LIST : "method missing: getDefaultServiceList";
      Diag.always("model", "model hook skipped (" + why + ")");
      return;
    }
    XposedBridge.hookMethod(
        mGetDefaultServiceList,
        new XC_MethodHook() {
          @Override
          protected void afterHookedMethod(MethodHookParam param) {
            try {
              Object res = param.getResult();
              Object tabs = apply(res, param.thisObject);
              if (tabs != res) param.setResult(tabs);
            } catch (Throwable t) {
              Diag.log("model", "apply failed " + t);
            }
          }
        });
    Diag.log("model", "hooked getDefaultServiceList");
    XposedBridge.log("XiaoBuUnlocker: model hooked");
  }

  /**
   * Returns the list the hooked call hands back: the owner's new copy when the custom tab could
   * only be added to one, else res. Quits without change on a non-list or empty result, a missing
   * context, or when the layout store has the module or the "model" feature off (the feature
   * defaults to on).
   */
  private static Object apply(Object res, Object listEntity) {
    if (!(res instanceof List)) return res;
    @SuppressWarnings("unchecked")
    List<Object> tabs = (List<Object>) res;
    if (tabs.isEmpty()) return res;

    Context ctx = AppContext.get();
    if (ctx == null) {
      Diag.log("model", "no context, cannot read layout");
      return res;
    }
    if (!LayoutStore.enabled(ctx) || !LayoutStore.feature(ctx, LayoutStore.FEATURE_MODEL, true)) return res;

    Diag.log("model", "apply tabs=" + tabs.size());

    // A null owner keeps the previously captured one instead of clearing it.
    if (listEntity != null) sListEntity = listEntity;
    // The two steps sit in separate try blocks, so a failed append still lets the preview sync run
    // on tabs that are already present.
    try {
      tabs = appendCustomTab(tabs, listEntity);
    } catch (Throwable t) {
      Diag.log("model", "append custom tab failed " + t);
    }
    try {
      syncCustomTabPreview(tabs);
    } catch (Throwable t) {
      Diag.log("model", "sync custom tab failed " + t);
    }
    return tabs;
  }

  /**
   * Builds a new tab entity from tab 0: the left column defaults to tab 0's first compose bean,
   * the right column comes from the candidate ids, and both may then be replaced by editor or
   * stored picks. Returns the list that holds the tabs afterwards: tabs, or the owner's new copy.
   */
  private static List<Object> appendCustomTab(List<Object> tabs, Object listEntity) throws Throwable {
    Context ctx = AppContext.get();
    if (ctx == null || !LayoutStore.feature(ctx, LayoutStore.FEATURE_CUSTOM_TAB, true)) return tabs;
    if (!need(sEntityReady, "DefaultServiceEntity", "append custom tab")) return tabs;
    if (!need(sBeanReady, "ServiceBean", "append custom tab")) return tabs;

    // If a custom tab is already present, return, so repeated getter calls never append a second
    // one.
    for (Object t : tabs) {
      if (t == null) continue;
      Object nm = mGetComposeName.invoke(t);
      if (nm instanceof String && ((String) nm).startsWith("系统工具+") && !"系统工具+应用建议".equals(nm)) {
        return tabs;
      }
    }

    Object src = tabs.get(0);
    List<?> srcCompose = (List<?>) mGetComposeServices.invoke(src);
    if (srcCompose == null || srcCompose.isEmpty()) {
      Diag.log("model", "custom tab: tab0 has no compose services");
      return tabs;
    }

    // Default left column; it is replaced below only if the editor's left sid resolves to a bean.
    Object left = srcCompose.get(0);

    @SuppressWarnings("unchecked")
    List<Object> opt = (List<Object>) mGetOptionalServices.invoke(src);

    StringBuilder dbg = new StringBuilder("custom tab: optional=");
    if (opt != null)
      for (Object o : opt) {
        if (o == null) continue;
        dbg.append(mGetServiceId.invoke(o)).append(' ');
      }
    Diag.log("model", dbg.toString());
    XposedBridge.log("XiaoBuUnlocker: " + dbg);

    // first candidate in priority order that tab0 offers wins
    Object right = null;
    // Outer loop over the candidates, inner loop over the beans. For example, if the optional list
    // holds only the third and fifth ids, the third is chosen because it comes earlier in the
    // candidate array.
    if (opt != null)
      for (String want : CUSTOM_RIGHT_CANDIDATES) {
        for (Object o : opt) {
          if (o == null) continue;
          if (want.equals(mGetServiceId.invoke(o))) {
            right = o;
            break;
          }
        }
        if (right != null) break;
      }
    // Only when no candidate is offered does the right column fall back to tab 0's second compose
    // bean; with a single compose bean there is no right column and no tab is added.
    if (right == null && srcCompose.size() >= 2) {
      right = srcCompose.get(1);
      Diag.log("model", "custom tab: falling back to tab0 column 1");
    }
    if (right == null) {
      Diag.log("model", "custom tab: no right column candidate");
      return tabs;
    }

    // prefer the editor's current left pick when it can be resolved to a bean
    Object bakedLeft = null;
    try {
      String inFlightLeftSid = EditorHook.leftSidForSync();
      if (inFlightLeftSid != null) {
        bakedLeft = findLeftBean(src, inFlightLeftSid);
        if (bakedLeft != null) left = bakedLeft;
        ModuleInit.log(
            "custom tab left bake want="
                + inFlightLeftSid
                + " found="
                + (bakedLeft != null)
                + " left="
                + sidOf(left));
      }
    } catch (Throwable t) {
      Diag.log("model", "custom tab left config fail " + t);
    }

    // right: the editor's in-flight pick, else the stored column 1
    Object bakedRight = null;
    String want = null;
    try {
      want = EditorHook.inFlightRightSid();
      if (want == null) {
        // Column 1 of stored layout 0 is used only when the editor has no in-flight right pick and
        // that column is set and has an id.
        LayoutStore.Column[] cols = LayoutStore.columnsFor(ctx, 0);
        if (cols != null
            && cols.length >= 2
            && cols[1] != null
            && cols[1].isSet()
            && cols[1].serviceId != null) want = cols[1].serviceId;
      }
      if (want != null) {
        // Type -1 makes findCandidate accept a bean of any type.
        bakedRight = findRightBean(src, want, -1);
        if (bakedRight != null) right = bakedRight;
      }
    } catch (Throwable t) {
      Diag.log("model", "custom tab right config fail " + t);
    }
    ModuleInit.log(
        "custom tab right bake want="
            + want
            + " found="
            + (bakedRight != null)
            + " right="
            + sidOf(right));

    // Fresh lists keep the new tab from sharing tab 0's list objects. The beans inside are the
    // same references as in tab 0 or the editor caches, so the preview writers put a copy in a
    // slot before they call its setters.
    List<Object> compose = new ArrayList<>();
    compose.add(left);
    compose.add(right);
    List<Object> optional = new ArrayList<>();
    if (opt != null) optional.addAll(opt);

    int newIndex;
    try {
      // The new index is the last tab's index plus one; for example, 4 gives 5. If that read
      // fails, the list size plus one is used, so three tabs give 4.
      newIndex = (Integer) mGetIndex.invoke(tabs.get(tabs.size() - 1)) + 1;
    } catch (Throwable t) {
      newIndex = tabs.size() + 1;
    }

    String tabName;
    try {
      Object rn = mGetName.invoke(right);
      if (rn instanceof String && ((String) rn).length() > 0) {
        // Strips a trailing group that starts at the first '(' and ends the string. For example,
        // "Clock(4x2)" becomes the tab name "系统工具+Clock", while "A(b)c" is left whole.
        String cleaned = ((String) rn).replaceAll("\\(.*\\)$", "");
        tabName = "系统工具+" + cleaned;
      } else {
        tabName = CUSTOM_TAB_NAME;
      }
    } catch (Throwable t) {
      tabName = CUSTOM_TAB_NAME;
    }

    Constructor<?> ctor =
        sEntityCls.getConstructor(
            int.class, String.class, List.class, List.class, int.class, boolean.class);
    Object newEntity = ctor.newInstance(newIndex, tabName, compose, optional, 0, false);

    boolean added = false;
    // add throws on an unmodifiable list. In that case a copy with the new entity is written into
    // the owner's defaultServiceList field, which needs a non-null owner.
    try {
      tabs.add(newEntity);
      added = true;
    } catch (Throwable ignore) {}
    if (!added && listEntity != null) {
      List<Object> copy = new ArrayList<>(tabs);
      copy.add(newEntity);
      Field f = sListCls.getDeclaredField("defaultServiceList");
      f.setAccessible(true);
      f.set(listEntity, copy);
      tabs = copy;
      added = true;
      Diag.log("model", "custom tab: replaced immutable list");
    }
    if (!added) {
      Diag.log("model", "custom tab: add failed");
      return tabs;
    }

    customTabPos = tabs.size() - 1;
    String msg =
        "custom tab "
            + tabName
            + " pos="
            + customTabPos
            + " left="
            + mGetServiceId.invoke(left)
            + " right="
            + mGetServiceId.invoke(right)
            + " tabs="
            + tabs.size();
    Diag.log("model", msg);
    XposedBridge.log("XiaoBuUnlocker: " + msg);
    return tabs;
  }

  /**
   * Returns the raw id object, or null when the call throws, including when bean is null.
   */
  static Object sidOf(Object bean) {
    try {
      return mGetServiceId.invoke(bean);
    } catch (Throwable t) {
      return null;
    }
  }

  // the bean's name cut at the first '(' (if not leading) and trimmed
  static String nameOf(Object bean) {
    try {
      Object n = mGetName.invoke(bean);
      if (!(n instanceof String)) return null;
      String s = (String) n;
      int p = s.indexOf('(');
      if (p > 0) s = s.substring(0, p);
      return s.trim();
    } catch (Throwable t) {
      return null;
    }
  }

  // moves the custom tab's checked position onto the column's current service
  // in optionalServices; returns that index, or -1 when nothing was changed.
  static int focusCheckedOn(String column) {
    // The volatile fields are copied into locals so the checks and the later call use the same
    // values.
    Object entity = customEntity;
    Object listEntity = sListEntity;
    if (entity == null || listEntity == null || customTabPos < 0) return -1;
    if (mUpdateChecked == null) {
      ModuleInit.log("checked focus: updateCheckedPosition unavailable");
      return -1;
    }
    // Only "col_1" selects the right column; any other value, including null, selects the left
    // one.
    Object bean = composeBean("col_1".equals(column) ? 1 : 0);
    Object s = bean == null ? null : sidOf(bean);
    String cur = s == null ? null : String.valueOf(s);
    if (cur == null || cur.length() == 0) return -1;

    int pos = indexInOptional(entity, cur);
    if (pos < 0) {
      ModuleInit.log("checked focus: " + column + " sid=" + cur + " not in picker, skipped");
      return -1;
    }
    try {
      // Arguments are the custom tab's position in the tab list and the service's position in its
      // optional list.
      mUpdateChecked.invoke(listEntity, customTabPos, pos);
      ModuleInit.log("checked focus: " + column + " -> pos=" + pos + " sid=" + cur);
      return pos;
    } catch (Throwable t) {
      ModuleInit.log("checked focus fail " + t);
      return -1;
    }
  }

  /**
   * Compares through String.valueOf, so a non-String id still matches when its text equals sid. A
   * failed read logs and gives -1.
   */
  private static int indexInOptional(Object entity, String sid) {
    try {
      Object opt = mGetOptionalServices.invoke(entity);
      if (!(opt instanceof List)) return -1;
      List<?> list = (List<?>) opt;
      for (int i = 0; i < list.size(); i++) {
        Object o = list.get(i);
        if (o == null) continue;
        if (sid.equals(String.valueOf(sidOf(o)))) return i;
      }
    } catch (Throwable t) {
      ModuleInit.log("checked search fail " + t);
    }
    return -1;
  }

  /**
   * Re-reads the owner's tab list on every call. An out-of-range index or any reflective failure
   * yields null.
   */
  static Object tabEntityOf(Object listEntity, int sel) {
    try {
      List<?> tabs = (List<?>) mGetDefaultServiceList.invoke(listEntity);
      if (tabs != null && sel >= 0 && sel < tabs.size()) return tabs.get(sel);
    } catch (Throwable ignore) {}
    return null;
  }

  /**
   * Reads from the recorded custom tab only; an index outside its compose list gives null.
   */
  static Object composeBean(int col) {
    try {
      Object entity = customEntity;
      if (entity == null) return null;
      List<?> compose = (List<?>) mGetComposeServices.invoke(entity);
      if (compose != null && col >= 0 && col < compose.size()) return compose.get(col);
    } catch (Throwable ignore) {}
    return null;
  }

  // copy id, name, type, size and card config of bean onto a copy of the compose bean at col,
  // which takes its place, so a bean that tab 0 or its pool also holds is left as it is.
  @SuppressWarnings("unchecked")
  static boolean writeComposeColumn(Object entity, Object bean, int col) {
    if (!need(sEntityReady, "DefaultServiceEntity", "write compose column")) return false;
    if (!need(sBeanReady, "ServiceBean", "write compose column")) return false;
    try {
      List<Object> compose = (List<Object>) mGetComposeServices.invoke(entity);
      if (compose == null || compose.size() <= col || bean == null) return false;
      Object composeBean = compose.get(col);
      if (composeBean == null) return false;
      Object copy = copyOf(composeBean);
      if (copy != null) compose.set(col, composeBean = copy);
      mSetServiceId.invoke(composeBean, mGetServiceId.invoke(bean));
      mSetName.invoke(composeBean, mGetName.invoke(bean));
      // Reflection unboxes the Integer from the getter to match the int parameter of the setter.
      mSetType.invoke(composeBean, mGetType.invoke(bean));
      mSetSize.invoke(composeBean, mGetSize.invoke(bean));
      Object cfg = mGetCardConfig.invoke(bean);
      if (cfg != null) {
        if (mSetCardConfig == null) Diag.log("model", "skip: card config (CardConfigInfo missing)");
        else mSetCardConfig.invoke(composeBean, cfg);
      }
      Diag.log("model", "compose col " + col + " -> " + mGetServiceId.invoke(bean));
      return true;
    } catch (Throwable t) {
      Diag.log("model", "writeComposeColumn failed " + t);
      return false;
    }
  }

  /**
   * Finds the custom tab by the same name rule appendCustomTab uses, records it, and rewrites its
   * preview only when a sync is pending.
   */
  private static void syncCustomTabPreview(List<Object> tabs) throws Throwable {
    if (!need(sEntityReady, "DefaultServiceEntity", "preview sync")) return;
    if (!need(sBeanReady, "ServiceBean", "preview sync")) return;

    Object custom = null;
    for (Object t : tabs) {
      if (t == null) continue;
      Object nm = mGetComposeName.invoke(t);
      if (nm instanceof String
          && ((String) nm).startsWith("系统工具+")
          && !"系统工具+应用建议".equals(nm)) {
        custom = t;
        break;
      }
    }
    if (custom == null) return;

    customEntity = custom;
    // Matches by identity, not equals. If the same object appeared twice, the last index would be
    // kept.
    for (int i = 0; i < tabs.size(); i++) {
      if (tabs.get(i) == custom) customTabPos = i;
    }

    // the preview is only rewritten when a sync has been requested
    if (!pendingPreviewSync) return;
    // The flag is cleared before syncing, so a sync that throws is not retried on the next getter
    // call.
    pendingPreviewSync = false;
    syncEntityPreview(custom);
  }

  // apply the desired preview to the known custom tab entity right away.
  // returns false if no custom entity is known yet or the sync threw.
  static boolean syncPreviewNow() {
    // Clearing the flag here stops a later hooked call from repeating the same sync.
    try {
      Object entity = customEntity;
      if (entity == null) {
        ModuleInit.log("editor open sync: no custom entity yet");
        return false;
      }
      pendingPreviewSync = false;
      syncEntityPreview(entity);
      return true;
    } catch (Throwable t) {
      ModuleInit.log("syncPreviewNow fail " + t);
      return false;
    }
  }

  // write the desired per-column preview (config, else pool fallback) into the
  // entity; returns how many columns were mutated.
  private static int syncEntityPreview(Object entity) throws Throwable {
    // Works on the first two compose slots and replaces or mutates them directly, so the compose
    // list must support set.
    if (!need(sEntityReady, "DefaultServiceEntity", "preview sync")) return 0;
    if (!need(sBeanReady, "ServiceBean", "preview sync")) return 0;

    Context ctx = AppContext.get();
    if (ctx == null) return 0;

    // Stored layout 0 is the only layout consulted.
    LayoutStore.Column[] cols = LayoutStore.columnsFor(ctx, 0);
    List<Object> compose = (List<Object>) mGetComposeServices.invoke(entity);
    if (compose == null || compose.size() < 2) {
      Diag.log(
          "model",
          "preview skip: compose has "
              + (compose == null ? 0 : compose.size())
              + " slot(s), need 2");
      return 0;
    }

    int applied = 0;
    for (int col = 0; col < 2; col++) {
      Object slot = compose.get(col);
      LayoutStore.Column cfg = cols != null && col < cols.length ? cols[col] : null;
      // without a stored column, left falls back to the editor's in-memory pick;
      // right stays config-only.
      String want =
          cfg != null && cfg.isSet() ? cfg.serviceId : (col == 0 ? EditorHook.leftSidForSync() : null);
      boolean configured = want != null && want.length() > 0;
      Object sid = slot == null ? null : sidOf(slot);
      String cur = sid == null ? null : String.valueOf(sid);

      Object src = null;
      // A pool lookup happens only when the wanted id differs from the slot's current id. When
      // they match, src stays null for PreviewPlan.
      if (configured && !want.equals(cur)) {
        src = col == 0 ? findLeftBean(entity, want) : findRightBean(entity, want, cfg == null ? -1 : cfg.type);
      }

      // PreviewPlan turns the inputs into an action code. SKIP is logged as not configured, REBUILD
      // builds a bean from the stored column, and the other writing code uses src.
      int action = PreviewPlan.action(true, configured, want, cur, src != null);
      if (!PreviewPlan.writes(action)) {
        if (action == PreviewPlan.SKIP) Diag.log("model", "preview col " + col + " skip: not configured");
        continue;
      }
      if (action == PreviewPlan.REBUILD) {
        // When the left id came from the editor because no column is stored, cfg is null.
        // newBeanFromColumn then returns null and the rebuild is logged as failed.
        Object instance = newBeanFromColumn(cfg, want);
        if (instance != null) {
          compose.set(col, instance);
          applied++;
          Diag.always("model", "preview col " + col + " rebuilt from config -> " + want + " (not in pool)");
        } else {
          Diag.log("model", "preview col " + col + " rebuild failed: " + want + " (ServiceBean constructor unavailable)");
        }
        continue;
      }
      // An empty slot gets the pool bean itself, the same reference, instead of a copy.
      if (slot == null) {
        compose.set(col, src);
        applied++;
        Diag.log("model", "preview col " + col + " filled from pool -> " + want);
        continue;
      }
      // Fills an existing slot bean field by field, after putting a copy of it in its place, so a
      // bean that tab 0 or its pool also holds is left as it is. The slot keeps its own name when
      // the source name is empty, and its card config when the source has none.
      Object copy = copyOf(slot);
      if (copy != null) compose.set(col, slot = copy);
      Object srcName = mGetName.invoke(src);
      mSetServiceId.invoke(slot, want);
      if (!TextUtils.isEmpty((String) srcName)) mSetName.invoke(slot, srcName);
      mSetType.invoke(slot, mGetType.invoke(src));
      mSetSize.invoke(slot, mGetSize.invoke(src));
      Object cfgBean = mGetCardConfig.invoke(src);
      if (cfgBean != null) {
        if (mSetCardConfig == null) Diag.log("model", "skip: card config (CardConfigInfo missing)");
        else mSetCardConfig.invoke(slot, cfgBean);
      }
      applied++;
      Diag.log("model", "custom tab col " + col + " synced -> " + want);
    }
    return applied;
  }

  // build a ServiceBean from the stored column when no matching bean is available.
  private static Object newBeanFromColumn(LayoutStore.Column cfg, String sid) {
    if (cfg == null || sid == null) return null;
    try {
      if (sBeanCtor == null) {
        if (sBeanCls == null) return null;
        Class<?>[] p = {
          String.class,
          int.class,
          String.class,
          String.class,
          int.class,
          Integer.class,
          Integer.class,
          sConfigCls != null ? sConfigCls : Object.class
        };
        sBeanCtor = sBeanCls.getConstructor(p);
      }
      return sBeanCtor.newInstance(
          sid, cfg.type, cfg.name != null ? cfg.name : "", "", cfg.size, null, null, null);
    } catch (Throwable t) {
      Diag.log("model", "preview bean ctor failed: " + t);
      return null;
    }
  }

  // a new bean with bean's id, type, name, size and card config; null when the ServiceBean
  // constructor is unavailable.
  private static Object copyOf(Object bean) throws Throwable {
    LayoutStore.Column c = new LayoutStore.Column();
    c.type = (Integer) mGetType.invoke(bean);
    c.size = (Integer) mGetSize.invoke(bean);
    c.name = (String) mGetName.invoke(bean);
    Object copy = newBeanFromColumn(c, String.valueOf(mGetServiceId.invoke(bean)));
    if (copy != null && mSetCardConfig != null) mSetCardConfig.invoke(copy, mGetCardConfig.invoke(bean));
    return copy;
  }

  // replay the current config into the compose slots of the custom tab entity.
  static int realignCompose(String reason) {
    try {
      Object entity = customEntity;
      if (entity == null) {
        Diag.always("model", "compose realign (" + reason + "): no custom entity yet");
        return 0;
      }
      int n = syncEntityPreview(entity);
      Diag.always("model", "compose realign (" + reason + ") rewritten=" + n);
      return n;
    } catch (Throwable t) {
      Diag.always("model", "compose realign (" + reason + ") failed: " + t);
      return 0;
    }
  }

  /**
   * Lookup order: the editor's cached right bean when its sid matches, then a typed search of the
   * entity, then the persisted right pick.
   */
  static Object findRightBean(Object entity, String sid, int type) {
    if (sid == null) return null;
    if (sid.equals(EditorHook.lastRightSid())) {
      Object cached = EditorHook.lastRightBean();
      if (cached != null) return cached;
    }
    Object found = findCandidate(entity, sid, type);
    if (found != null) return found;

    // fall back to the persisted right pick if it carries the same sid
    Object persisted = EditorHook.loadPersistedRightBean();
    if (persisted != null) {
      Object pSid = sidOf(persisted);
      if (pSid != null && sid.equals(String.valueOf(pSid))) {
        // The persisted bean is cached, so the next lookup of this sid is answered by the first
        // branch.
        EditorHook.cacheRightBean(persisted, String.valueOf(pSid));
        return persisted;
      }
    }
    return null;
  }

  // the left slot ignores the widget type: cached pick first, then an
  // optional/compose match on sid alone.
  static Object findLeftBean(Object entity, String sid) {
    if (sid == null) return null;
    if (sid.equals(EditorHook.lastLeftSid())) {
      Object cached = EditorHook.lastLeftBean();
      if (cached != null) return cached;
    }
    Object found = findCandidate(entity, sid, -1);
    if (found != null) return found;

    // fall back to the persisted left pick if it carries the same sid
    Object persisted = EditorHook.loadPersistedLeftBean();
    if (persisted != null) {
      Object pSid = sidOf(persisted);
      if (pSid != null && sid.equals(String.valueOf(pSid))) {
        // The persisted bean is cached, so the next lookup of this sid is answered by the
        // cached-pick branch.
        EditorHook.cacheLeftBean(persisted, String.valueOf(pSid));
        return persisted;
      }
    }
    return null;
  }

  // searches optional services, then compose services, for a bean with this sid
  // and a card config. a bean of the requested type (when type > 0) wins; the
  // first sid match of another type is the fallback.
  static Object findCandidate(Object entity, String sid, int type) {
    Object best = null;
    Object firstOtherType = null;
    // Pass 0 reads the optional services and pass 1 the compose services, so an optional match is
    // kept over a compose match of the same kind. For example, with type 2 and optional beans [id
    // A type 1, id A type 2], the second one is returned; with type -1, the first one is.
    for (int pass = 0; pass < 2; pass++) {
      List<?> bag;
      try {
        bag = (List<?>) (pass == 0 ? mGetOptionalServices.invoke(entity)
                                  : mGetComposeServices.invoke(entity));
      } catch (Throwable t) {
        // A list that cannot be read is skipped, and the other pass still runs.
        continue;
      }
      if (bag == null) continue;
      for (Object w : bag) {
        if (w == null) continue;
        try {
          if (!sid.equals(mGetServiceId.invoke(w))) continue;
          // Beans without a card config never match, even when their id equals sid.
          if (mGetCardConfig.invoke(w) == null) continue;
          int wt = (Integer) mGetType.invoke(w);
          if (type <= 0 || wt == type) {
            if (best == null) best = w;
          } else if (firstOtherType == null) {
            firstOtherType = w;
          }
        } catch (Throwable ignore) {}
      }
    }
    // A bean of the requested type wins. Otherwise the first id match of another type is returned,
    // or null when there is none.
    return best != null ? best : firstOtherType;
  }
}
