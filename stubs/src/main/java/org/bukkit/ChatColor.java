// Stand-in for the Bukkit API's ChatColor: the colours the plug-in uses; each one's text is its colour code.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), YELLOW('e');

    private static final String CODES = "[0-9A-FK-ORa-fk-or]";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=" + CODES + ")", "\u00A7");
    }

    public static String stripColor(String text) {
        return text.replaceAll("\u00A7" + CODES, "");
    }
}
