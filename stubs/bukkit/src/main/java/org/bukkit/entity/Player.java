// Stand-in for the Bukkit API (not served by any registry here): only what this plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public interface Player extends CommandSender {
    void sendPluginMessage(JavaPlugin source, String channel, byte[] message);
}
