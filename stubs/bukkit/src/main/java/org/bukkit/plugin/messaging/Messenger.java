// Stand-in for the Bukkit API (not served by any registry here): only what this plug-in calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.java.JavaPlugin;

public interface Messenger {
    void registerOutgoingPluginChannel(JavaPlugin plugin, String channel);

    void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener);
}
