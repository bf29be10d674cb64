/*
 * Holds default colours as six-digit "#rrggbb" hex strings, in a form that Android's
 * Color.parseColor accepts. They cover the action bar, the message bubbles for both sides, date
 * and hint text, borders and theme colours. Several keys share a value: white backgrounds, black
 * primary text, the grey "#8e8e8e" secondary text and the dark blue theme colour used for read
 * marks. Changing one constant does not change the others that happen to match it.
 */
package com.obvalin.appdata

interface HippoColorConfigStrings {
    companion object {
        const val FUGU_ACTION_BAR_BG = "#ffffff"
        const val FUGU_CHAT_BG = "#ffffff"
        const val FUGU_CHANNEL_BG = "#ffffff"
        const val FUGU_ACTION_BAR_TEXT = "#000000"
        const val FUGU_BG_MESSAGE_FROM = "#f5f5f5"
        const val FUGU_PRIMARY_TEXT_MSG_FROM = "#000000"
        const val FUGU_SECONDARY_TEXT_MSG_FROM = "#8e8e8e"
        const val FUGU_BG_MESSAGE_YOU = "#ffffff"
        const val FUGU_PRIMARY_TEXT_MSG_YOU = "#000000"
        const val FUGU_SECONDARY_TEXT_MSG_YOU = "#8e8e8e"
        const val FUGU_CHANNEL_DATE_TEXT = "#c7c7c7"
        const val FUGU_CHAT_DATE_TEXT = "#7c7c7c"
        const val FUGU_BORDER_COLOR = "#c7c7c7"
        const val FUGU_TYPE_MESSAGE_BG = "#ffffff"
        const val FUGU_TYPE_MESSAGE_TEXT = "#2c2333"
        const val FUGU_TYPE_MESSAGE_HINT = "#c7c7c7"
        const val FUGU_THEME_COLOR_PRIMARY = "#282964"
        const val FUGU_THEME_COLOR_SECONDARY = "#282964"
        const val FUGU_TEXT_COLOR_PRIMARY = "#000000"
        const val FUGU_MESSAGE_READ = "#282964"
    }
}
