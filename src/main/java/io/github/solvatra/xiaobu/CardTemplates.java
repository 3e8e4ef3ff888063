/*
 * Holds a fixed table of card configurations looked up by serviceId string. A static initializer
 * fills two parallel maps through put: one maps each serviceId to a raw config string and the
 * other to an integer card type, so both maps always have the same key set. cardConfig returns the
 * stored string or null, and cardType returns the stored type or the caller's fallback. Nothing
 * writes to the maps after class initialization. The JVM finishes that initialization before any
 * static method here runs, so callers need no setup call or ordering of their own.
 */
package io.github.solvatra.xiaobu;

import java.util.HashMap;
import java.util.Map;

/** Hand-built full_card_info configs, keyed by serviceId, together with each card's type.
 *  Static payloads with no dynamic binding. */
public final class CardTemplates {
    /**
     * Maps each serviceId to its config text. The text is a JSON array of one object whose
     * full_card_info value is itself a JSON document stored as an escaped string, and whose extras
     * field is a further escaped JSON string. Values are handed back to callers as stored; this
     * class never parses or checks them.
     */
    private static final Map<String, String> CONFIGS = new HashMap<>();
    /**
     * Card type for each serviceId. It is kept apart from the "type" numbers inside the config
     * text: it holds 2 for 536870911 and 1 for the other five entries. Only put writes it, so its
     * keys always match CONFIGS.
     */
    private static final Map<String, Integer> CARD_TYPES = new HashMap<>();

    static {
        // Each literal carries three levels of escaping: Java string escapes, then the JSON string
        // of full_card_info, then the JSON string of extras. For example, a quote at the extras
        // level is written \\\\\\\" in source, which becomes \\\" in the runtime string. In every
        // entry the key equals the serviceId embedded in full_card_info. The outer "type" also
        // equals the inner one, here 536878567 with 100461 in both places. Editing one copy
        // without the other leaves them disagreeing, and nothing in this class would notice.
        put("536878567", 1, "[{\"size\":1,\"type\":100461,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":1,\\\"componentName\\\":\\\"com.oplus.assistantscreen.card.quickapp.provider.QuickAppWidgetProvider\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"每日宜忌、忌日查询\\\",\\\"displayArea\\\":3,\\\"distributeType\\\":\\\"2\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"search_key_words\\\\\\\":[\\\\\\\"黄历\\\\\\\",\\\\\\\"吉凶\\\\\\\",\\\\\\\"占卜\\\\\\\"],\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/28f424611a8f4e7c8328cceccf03c0fa.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"groupId\\\":1000025,\\\"groupOrder\\\":81,\\\"groupTitle\\\":\\\"日历\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"hap:\\\\\\/\\\\\\/widget\\\\\\/oppo.calendar.almanac\\\\\\/cards\\\\\\/card?__RPK_VER__=142\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":0,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"黄历\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":64,\\\"packageName\\\":\\\"com.coloros.assistantscreen\\\",\\\"preview\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/75f0816a3f444012a762e478832ea564.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"previewSw480\\\":\\\"\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":0,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536878567\\\",\\\"settingUrl\\\":\\\"\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":100461,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794073075949}\"}]");
        // The only entry registered with card type 2. Its JSON "type" is 7, so the put argument
        // and the type inside the config are separate values that do not follow from each other.
        put("536870911", 2, "[{\"size\":1,\"type\":7,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":2,\\\"componentName\\\":\\\"com.oplus.assistantscreen.stepprovider.provider.StepCardProvider\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"展示当天运动步数，一目了然\\\",\\\"displayArea\\\":32771,\\\"distributeType\\\":\\\"1,2,4\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"search_key_words\\\\\\\":[\\\\\\\"今日步数\\\\\\\",\\\\\\\"运动计步\\\\\\\",\\\\\\\"记步\\\\\\\"],\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"@2131232483\\\",\\\"groupId\\\":13,\\\"groupOrder\\\":2,\\\"groupTitle\\\":\\\"OPPO 健康\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"@2131232822\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":100,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"运动计步\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":7,\\\"packageName\\\":\\\"com.coloros.assistantscreen\\\",\\\"preview\\\":\\\"@2131232484\\\",\\\"previewSw480\\\":\\\"@2131232484\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":3,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536870911\\\",\\\"settingUrl\\\":\\\"\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":7,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794072948283}\"}]");
        // Registered with card type 1 while its JSON "type" is 201036. The key 536878193 again
        // matches the embedded serviceId.
        put("536878193", 1, "[{\"size\":1,\"type\":201036,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":1,\\\"componentName\\\":\\\"com.oplus.assistantscreen.card.quickapp.provider.QuickAppWidgetProvider\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"查看今日天气信息\\\",\\\"displayArea\\\":32771,\\\"distributeType\\\":\\\"2,4\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"search_key_words\\\\\\\":[\\\\\\\"气候\\\\\\\",\\\\\\\"冷热\\\\\\\",\\\\\\\"气象\\\\\\\"],\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/3dd29d58685f4bed9dc7dc290292a2e6.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"groupId\\\":22,\\\"groupOrder\\\":96,\\\"groupTitle\\\":\\\"天气\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"hap:\\\\\\/\\\\\\/widget\\\\\\/com.nearme.quickapp.weather\\\\\\/Card\\\\\\/weather?__RPK_VER__=10206&__RPK_PATH__=android:\\\\\\/\\\\\\/com.coloros.weather2\\\\\\/assets\\\\\\/rpk\\\\\\/WeatherTodayRpk.rpk&__LOC_VER__=10174&__LOAD_STRATEGY__=0\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":1,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"今日天气\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":78,\\\"packageName\\\":\\\"com.coloros.assistantscreen\\\",\\\"preview\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/5ed191cf245342b8a0633aaf9cf94e3b.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"previewSw480\\\":\\\"\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":3,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536878193\\\",\\\"settingUrl\\\":\\\"\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":201036,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794073184183}\"}]");
        // This entry has an empty componentName, a non-empty settingUrl and a different
        // packageName from the others. The lookups treat it exactly like any other entry because
        // the class never reads the text.
        put("536878390", 1, "[{\"size\":1,\"type\":100520,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":1,\\\"componentName\\\":\\\"\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"添加查看当地的时间和天气，支持显示双时钟\\\",\\\"displayArea\\\":3,\\\"distributeType\\\":\\\"2\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/fe9641c41c7e41c5b6a6924352b69986.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"groupId\\\":21,\\\"groupOrder\\\":86,\\\"groupTitle\\\":\\\"时钟\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"hap:\\\\\\/\\\\\\/widget\\\\\\/com.alarmclock.quick\\\\\\/cards\\\\\\/card4_dark?__RPK_VER__=184\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":1,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"天气时钟\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":8,\\\"packageName\\\":\\\"com.coloros.alarmclock\\\",\\\"preview\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/3b30c5e6ea84425a9fdbd79f1cd14722.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"previewSw480\\\":\\\"\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":0,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536878390\\\",\\\"settingUrl\\\":\\\"com.oplus.alarmclock.WEATHER_CLOCK_STYLE_SETTING_2X2\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":100520,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794073269830}\"}]");
        // Shares groupId 21 with the previous entry but has its own serviceId key, so neither
        // entry overwrites the other in the maps.
        put("536878384", 1, "[{\"size\":1,\"type\":100515,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":1,\\\"componentName\\\":\\\"com.oplus.assistantscreen.card.quickapp.provider.QuickAppWidgetProvider\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"查看当地的时间和天气\\\",\\\"displayArea\\\":3,\\\"distributeType\\\":\\\"2\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"search_key_words\\\\\\\":[\\\\\\\"时间\\\\\\\",\\\\\\\"气候\\\\\\\",\\\\\\\"冷热\\\\\\\",\\\\\\\"气象\\\\\\\"],\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/fe9641c41c7e41c5b6a6924352b69986.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"groupId\\\":21,\\\"groupOrder\\\":86,\\\"groupTitle\\\":\\\"时钟\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"hap:\\\\\\/\\\\\\/widget\\\\\\/com.alarmclock.quick\\\\\\/cards\\\\\\/card_dark?__RPK_VER__=184\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":1,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"天气时钟\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":14,\\\"packageName\\\":\\\"com.coloros.assistantscreen\\\",\\\"preview\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/8ad49289de654091bb990aa4162b3b58.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"previewSw480\\\":\\\"\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":0,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536878384\\\",\\\"settingUrl\\\":\\\"\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":100515,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794073431289}\"}]");
        // Insertion order among these six calls has no effect. HashMap keeps no order, and no two
        // calls share a serviceId, so none replaces another.
        put("536878636", 1, "[{\"size\":1,\"type\":100790,\"full_card_info\":\"{\\\"bizPkgName\\\":\\\"\\\",\\\"category\\\":1,\\\"componentName\\\":\\\"com.oplus.assistantscreen.card.quickapp.provider.QuickAppWidgetProvider\\\",\\\"defaultSubscribed\\\":0,\\\"desc\\\":\\\"今日计步\\\",\\\"displayArea\\\":32771,\\\"distributeType\\\":\\\"2\\\",\\\"dragonflySecure\\\":false,\\\"dragonflyService\\\":\\\"\\\",\\\"dragonflyType\\\":0,\\\"extras\\\":\\\"{\\\\\\\"search_key_words\\\\\\\":[\\\\\\\"今日步数\\\\\\\",\\\\\\\"运动计步\\\\\\\"],\\\\\\\"cardCfgType\\\\\\\":101,\\\\\\\"preShowPkgName\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"preShowPkgMinVersion\\\\\\\":\\\\\\\"\\\\\\\"}\\\",\\\"groupIcon\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/2f71a510e1f647d282a5cd7b718866e1.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"groupId\\\":13,\\\"groupOrder\\\":2,\\\"groupTitle\\\":\\\"OPPO 健康\\\",\\\"identification\\\":\\\"\\\",\\\"instantCardUrl\\\":\\\"hap:\\\\\\/\\\\\\/widget\\\\\\/com.coloros.sceneservice.quickapp.step\\\\\\/widgets\\\\\\/card2x2green?__RPK_VER__=1002023\\\",\\\"isDarkStyle\\\":false,\\\"loadFailDp\\\":\\\"\\\",\\\"loadFailPicPath\\\":\\\"\\\",\\\"loadingBgIcon\\\":\\\"\\\",\\\"loadingIcon\\\":\\\"\\\",\\\"materialPreview\\\":\\\"\\\",\\\"maxUpdateFrequency\\\":1,\\\"minActiveUpdateInterval\\\":0,\\\"minHeight\\\":0,\\\"minWidth\\\":0,\\\"miniAppIcon\\\":\\\"\\\",\\\"name\\\":\\\"今日计步\\\",\\\"operatingIcon\\\":1,\\\"orderInGroup\\\":15,\\\"packageName\\\":\\\"com.coloros.assistantscreen\\\",\\\"preview\\\":\\\"https:\\\\\\/\\\\\\/smartcardfs.coloros.com\\\\\\/nebula\\\\\\/srv_house\\\\\\/0149bdad76714597a87b439494acba54.png?x-oss-process=image\\\\\\/format,webp\\\",\\\"previewSw480\\\":\\\"\\\",\\\"protocol\\\":1,\\\"reservedFlag\\\":0,\\\"resizable\\\":false,\\\"serviceId\\\":\\\"536878636\\\",\\\"settingUrl\\\":\\\"\\\",\\\"showTitle\\\":1,\\\"showWhenLocked\\\":false,\\\"size\\\":1,\\\"skeletonDarkPicPath\\\":\\\"\\\",\\\"skeletonPicPath\\\":\\\"\\\",\\\"supportActiveUpdate\\\":true,\\\"supportSuperChannel\\\":false,\\\"type\\\":100790,\\\"updatePriority\\\":1,\\\"isUserSelected\\\":true,\\\"userSelectedTimestamp\\\":1794073478272}\"}]");
    }

    /**
     * Returns the config text for serviceId, or null when serviceId is null or is not one of the
     * six keys. Callers must handle null before using the result. For example,
     * cardConfig("536878193") yields the entry whose embedded serviceId is also 536878193, while
     * cardConfig("1") yields null.
     */
    public static String cardConfig(String serviceId) {
        // A null serviceId returns null before the map is consulted, so the null and unknown-key
        // cases give the same result.
        return serviceId == null ? null : CONFIGS.get(serviceId);
    }

    /** Known serviceId→cardType; falls back to the caller's hint. */
    public static int cardType(String serviceId, int fallback) {
        // A null serviceId skips the lookup and is treated like an unknown key, so both cases end
        // at the fallback below.
        Integer t = serviceId == null ? null : CARD_TYPES.get(serviceId);
        // t is unboxed only on the non-null branch, so an unknown key never throws
        // NullPointerException. For example, cardType("536870911", 0) gives 2, cardType("999", 0)
        // gives 0, and cardType(null, 3) gives 3.
        return t != null ? t : fallback;
    }

    /**
     * The private constructor means the class is used only through its static methods and holds no
     * instance state.
     */
    private CardTemplates() {
    }

    /**
     * Writes the same serviceId into both maps, so a key present in one is present in the other. A
     * repeated serviceId replaces both the earlier config and the earlier card type rather than
     * adding a second entry. Only the static initializer calls this method.
     */
    private static void put(String serviceId, int cardType, String config) {
        // Storing the config before the type is not required by any reader. No lookup can run
        // until class initialization has finished both writes.
        CONFIGS.put(serviceId, config);
        CARD_TYPES.put(serviceId, cardType);
    }
}
