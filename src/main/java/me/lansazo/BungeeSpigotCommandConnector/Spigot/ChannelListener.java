/*
 * Handles incoming BSCC plugin messages, each holding a target name and then a command as two UTF
 * strings. It runs the command as the console or as the named online player.
 */
package me.lansazo.BungeeSpigotCommandConnector.Spigot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ChannelListener implements PluginMessageListener {
    public void onPluginMessageReceived(String channel, Player player, byte[] bytes) {
        // The listener can receive messages from other channels, so anything not on BSCC is
        // ignored.
        if (!channel.equals("BSCC")) return;
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(stream);
        try {
            String name = in.readUTF();
            String cmd = in.readUTF();
            // The name "@CONSOLE" selects the console sender instead of a player lookup.
            if(name.equals("@CONSOLE")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }else{
                Player target = Bukkit.getPlayerExact(name);
                // The lookup needs an exact name match, so a player who is offline or a misspelled
                // name means the command is dropped without any message.
                if(target != null) {
                    Bukkit.dispatchCommand(target, cmd);
                }
            }
        }catch(IOException e) {
            // A payload that ends before both strings are read raises an EOFException, which is an
            // IOException and is only printed here.
            e.printStackTrace();
        }
    }
}
