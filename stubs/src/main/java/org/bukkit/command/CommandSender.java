// Stand-in for the Bukkit API's CommandSender: the console, or a test's sender.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
