// Stand-in for the Bukkit API (not served by any registry here): only what this plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;

public interface Server {
    CommandSender getConsoleSender();

    Player getPlayerExact(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Collection<? extends Player> getOnlinePlayers();

    PluginCommand getPluginCommand(String name);

    Messenger getMessenger();
}
