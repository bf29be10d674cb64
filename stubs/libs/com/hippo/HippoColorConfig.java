// Stand-in for the Hippo chat SDK's HippoColorConfig (com.hippochat:hippo, not served here):
// keeps the chat screens' colours the app chooses, by name.
package com.hippo;

import java.util.HashMap;
import java.util.Map;

public class HippoColorConfig {

    final Map<String, String> colors;

    private HippoColorConfig(Map<String, String> colors) {
        this.colors = colors;
    }

    public static class Builder {
        private final Map<String, String> colors = new HashMap<>();

        private Builder put(String name, String color) {
            colors.put(name, color);
            return this;
        }

        public Builder hippoActionBarBg(String color) { return put("hippoActionBarBg", color); }
        public Builder hippoActionBarText(String color) { return put("hippoActionBarText", color); }
        public Builder hippoBgMessageYou(String color) { return put("hippoBgMessageYou", color); }
        public Builder hippoBgMessageFrom(String color) { return put("hippoBgMessageFrom", color); }
        public Builder hippoPrimaryTextMsgYou(String color) { return put("hippoPrimaryTextMsgYou", color); }
        public Builder hippoMessageRead(String color) { return put("hippoMessageRead", color); }
        public Builder hippoPrimaryTextMsgFrom(String color) { return put("hippoPrimaryTextMsgFrom", color); }
        public Builder hippoSecondaryTextMsgYou(String color) { return put("hippoSecondaryTextMsgYou", color); }
        public Builder hippoSecondaryTextMsgFrom(String color) { return put("hippoSecondaryTextMsgFrom", color); }
        public Builder hippoTextColorPrimary(String color) { return put("hippoTextColorPrimary", color); }
        public Builder hippoChannelDateText(String color) { return put("hippoChannelDateText", color); }
        public Builder hippoChatBg(String color) { return put("hippoChatBg", color); }
        public Builder hippoBorderColor(String color) { return put("hippoBorderColor", color); }
        public Builder hippoChatDateText(String color) { return put("hippoChatDateText", color); }
        public Builder hippoThemeColorPrimary(String color) { return put("hippoThemeColorPrimary", color); }
        public Builder hippoThemeColorSecondary(String color) { return put("hippoThemeColorSecondary", color); }
        public Builder hippoTypeMessageBg(String color) { return put("hippoTypeMessageBg", color); }
        public Builder hippoTypeMessageHint(String color) { return put("hippoTypeMessageHint", color); }
        public Builder hippoTypeMessageText(String color) { return put("hippoTypeMessageText", color); }
        public Builder hippoChannelBg(String color) { return put("hippoChannelBg", color); }

        public HippoColorConfig build() {
            return new HippoColorConfig(new HashMap<>(colors));
        }
    }
}
