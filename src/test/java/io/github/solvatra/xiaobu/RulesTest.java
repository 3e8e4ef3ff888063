/*
 * Each test feeds a gate or plan explicit states and timestamps and checks the decision and its
 * reason, so nothing here depends on the clock or a booted host.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The pure rules the hooks and the provider rest on. */
public class RulesTest {

    @Test
    public void injectGateArmsCountsAndStopsAtMax() {
        // With signature "s" and a maximum of 2, the first two calls inject and count up to 2, and
        // the third is refused with "done 2/2". A new signature "t" re-arms the gate, but not when
        // the boolean argument is false; a null signature input gives a null signature.
        InjectGate.Decision d = InjectGate.next(InjectGate.State.EMPTY, "s", true, 2, 10L);
        assertTrue(d.inject);
        d = InjectGate.next(d.state, "s", true, 2, 20L);
        assertTrue(d.inject);
        assertEquals(2, d.state.count);
        d = InjectGate.next(d.state, "s", true, 2, 30L);
        assertFalse(d.inject);
        assertEquals("done 2/2", d.reason);
        assertTrue(InjectGate.next(d.state, "t", true, 2, 40L).inject);
        assertFalse(InjectGate.next(d.state, "t", false, 2, 40L).inject);
        assertNull(InjectGate.signature(null, ""));
    }

    @Test
    public void perturbGateWindowPhasesAndQuota() {
        // A start at 1000 serves native and is in the native phase at 1001, while a second
        // signature during that window is refused. At state.until the phase is restore, and after
        // expire it is idle; the same signature "a" is not served again. The loop spends the quota
        // with fresh signatures until remaining reaches 0, after which a start reports "skipped:
        // quota". A false switch never serves.
        PerturbGate.Decision d = PerturbGate.start(PerturbGate.State.EMPTY, "a", true, 1000L);
        assertTrue(d.serveNative);
        assertEquals(PerturbGate.PHASE_NATIVE, PerturbGate.phase(d.state, 1001L));
        assertFalse(PerturbGate.start(d.state, "b", true, 1001L).serveNative);
        long after = d.state.until;
        assertEquals(PerturbGate.PHASE_RESTORE, PerturbGate.phase(d.state, after));
        PerturbGate.State expired = PerturbGate.expire(d.state);
        assertEquals(PerturbGate.PHASE_IDLE, PerturbGate.phase(expired, after));
        assertFalse(PerturbGate.start(expired, "a", true, after).serveNative);
        PerturbGate.State s = expired;
        for (int i = 0; PerturbGate.remaining(s, after) > 0; i++) {
            s = PerturbGate.expire(PerturbGate.start(s, "sig" + i, true, after).state);
        }
        assertTrue(PerturbGate.start(s, "new", true, after).reason.startsWith("skipped: quota"));
        assertFalse(PerturbGate.start(PerturbGate.State.EMPTY, "a", false, 0L).serveNative);
    }

    @Test
    public void previewPlanAndNotifyPacing() {
        // SKIP when the first flag is false; equal values "1" and "1" give KEEP; different values
        // give WRITE when the last flag is true and REBUILD when it is false. KEEP counts as not
        // writing.
        assertEquals(PreviewPlan.SKIP, PreviewPlan.action(false, true, "1", null, true));
        assertEquals(PreviewPlan.KEEP, PreviewPlan.action(true, true, "1", "1", true));
        assertEquals(PreviewPlan.WRITE, PreviewPlan.action(true, true, "1", "2", true));
        assertEquals(PreviewPlan.REBUILD, PreviewPlan.action(true, true, "1", "2", false));
        assertFalse(PreviewPlan.writes(PreviewPlan.KEEP));
        // A gap of 1199 ms after the last pass is refused and 1200 ms is allowed; a now earlier
        // than the last pass (100 after 5000) is allowed too.
        assertFalse(NotifyPlan.allow(6199L, 5000L));
        assertTrue(NotifyPlan.allow(6200L, 5000L));
        assertTrue(NotifyPlan.allow(100L, 5000L));
        assertFalse(NotifyPlan.has(null));
    }

    @Test
    public void layoutSeedAddsMissingFeaturesOnly() throws Exception {
        // Seeding adds missing features, keeps the existing model false, and reports true only
        // when something changed, so a second call returns false. A features value that is not an
        // object is replaced by a seeded one.
        JSONObject root = new JSONObject("{\"features\":{\"model\":false}}");
        assertTrue(LayoutSeed.seed(root));
        assertFalse(root.getJSONObject("features").getBoolean("model"));
        assertTrue(root.getJSONObject("features").getBoolean("custom_tab"));
        assertFalse(LayoutSeed.seed(root));
        JSONObject bad = new JSONObject("{\"features\":\"x\"}");
        assertTrue(LayoutSeed.seed(bad));
        assertTrue(bad.getJSONObject("features").has("model"));
    }

    @Test
    public void hookTargetsPickFirstResolvableAndCountInherited() {
        String[] chosen = new String[1];
        // The resolver returns a class only for names ending in ".h", which is EDITOR_PREVIEW's
        // second entry, so that entry is chosen and its name lands in chosen[0]. A resolver that
        // throws for every name gives null and leaves chosen[0] null.
        Class<?> c = HookTargets.first(n -> n.endsWith(".h") ? String.class : null, HookTargets.EDITOR_PREVIEW, chosen);
        assertSame(String.class, c);
        assertEquals(HookTargets.EDITOR_PREVIEW[1], chosen[0]);
        assertNull(HookTargets.first(n -> { throw new IllegalStateException(); }, HookTargets.SCENE_FACTORY, chosen));
        assertNull(chosen[0]);
        // ArrayList and AbstractList both declare removeRange, giving 2; Object's hashCode is
        // expected to count 0.
        assertEquals(2, HookTargets.countMethods(java.util.ArrayList.class, "removeRange"));
        assertEquals(0, HookTargets.countMethods(Object.class, "hashCode"));
    }

    @Test
    public void cardTemplatesCarryTypeAndStampedConfig() throws Exception {
        // cardConfig builds an array whose first full_card_info string carries the serviceId; "0"
        // yields null. cardType gives 2 for that id and hands back the passed 9 for "0".
        JSONArray a = new JSONArray(CardTemplates.cardConfig("536878567"));
        JSONObject full = new JSONObject(a.getJSONObject(0).getString("full_card_info"));
        assertEquals("536878567", full.getString("serviceId"));
        assertNull(CardTemplates.cardConfig("0"));
        assertEquals(2, CardTemplates.cardType("536870911", 9));
        assertEquals(9, CardTemplates.cardType("0", 9));
    }

    @Test
    public void swapGateExplicitSettingWinsOverMode() {
        // An explicit false in features.dswap comes back as FALSE; a missing key or unreadable
        // JSON gives null. An explicit false wins over custom mode, and null falls back to the
        // mode, so custom_x is on and native is off.
        assertEquals(Boolean.FALSE, SwapGate.explicit("{\"features\":{\"dswap\":false}}"));
        assertNull(SwapGate.explicit("{\"features\":{}}"));
        assertNull(SwapGate.explicit("not json"));
        assertFalse(SwapGate.on(false, "custom"));
        assertTrue(SwapGate.on(null, "custom_x"));
        assertFalse(SwapGate.on(null, "native"));
        assertEquals("on(explicit)", SwapGate.label(true, true));
        assertEquals("off(mode)", SwapGate.label(false, false));
    }

    @Test
    public void sceneSlotsAndOrder() {
        // Index 0 before 3 puts stock in column 0, 3 after 1 in column 1, and a missing index
        // gives -1; homeColumn of -1 gives 0, the same as for stock column 1.
        assertEquals(0, SceneSlots.stockColumn(0, 3));
        assertEquals(1, SceneSlots.stockColumn(3, 1));
        assertEquals(-1, SceneSlots.stockColumn(-1, 1));
        assertEquals(1, SceneSlots.homeColumn(0));
        assertEquals(0, SceneSlots.homeColumn(-1));
        assertEquals("own", SceneOrder.policyFor("own", true));
        assertEquals("guaranteed", SceneOrder.policyFor("", true));
        assertEquals("cardConfigDecision", SceneOrder.policyFor(null, false));
        // Equal keys also swap because needsSwap uses less-or-equal; leftWhenEqual lifts 5 to 6,
        // which no longer needs a swap against 5.
        assertTrue(SceneOrder.needsSwap(5, 5));
        assertTrue(SceneOrder.needsSwap(1, 5));
        assertFalse(SceneOrder.needsSwap(6, 5));
        assertTrue(SceneOrder.leftWhenEqual(5) > 5);
    }

    @Test
    public void cardConfigStampMarksFullCardInfo() throws Exception {
        // The element has only a name in full_card_info, so stamping adds serviceId "9", both
        // flags with timestamp 77 and size 2. An empty array, an element without full_card_info
        // and unreadable JSON all give null.
        String cfg = "[{\"type\":7,\"full_card_info\":\"{\\\"name\\\":\\\"n\\\"}\"}]";
        JSONObject e = new JSONArray(CardConfigStamp.stamp(cfg, "9", 2, 77L)).getJSONObject(0);
        JSONObject full = new JSONObject(e.getString("full_card_info"));
        assertTrue(full.getBoolean("isUserSelected"));
        assertEquals(77L, full.getLong("userSelectedTimestamp"));
        assertEquals("9", full.getString("serviceId"));
        assertEquals(2, e.getInt("size"));
        assertNull(CardConfigStamp.stamp("[]", "9", 1, 1L));
        assertNull(CardConfigStamp.stamp("[{\"type\":7}]", "9", 1, 1L));
        assertNull(CardConfigStamp.stamp("{", "9", 1, 1L));
    }

    @Test
    public void realignRunsOncePerSignatureWhenOn() {
        // It runs only when on and the signature differs from the last one; a null signature never
        // runs, and the reason names the same-signature skip.
        assertTrue(RealignGate.shouldRun(true, "a", "b"));
        assertFalse(RealignGate.shouldRun(true, "a", "a"));
        assertFalse(RealignGate.shouldRun(false, "a", null));
        assertFalse(RealignGate.shouldRun(true, null, null));
        assertTrue(RealignGate.reason(true, "a", "a").contains("same"));
    }
}
