/*
 * Plugin entry point. `onEnable` stores the instance for `getInstance`, registers the BSCC channel
 * for both outgoing and incoming messages, and binds the command executor. Each send method writes
 * a fixed sequence of UTF strings into one byte array and sends it on BSCC through a player
 * connection. `getInstance` returns null until `onEnable` has run.
 */
package me.lansazo.BungeeSpigotCommandConnector.Spigot;

import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Spigot extends JavaPlugin {
    /**
     * This is assigned in `onEnable` and read by `Commands` through `getInstance`.
     */
    private static Spigot spigot;

    public void onEnable() {
        spigot = this;
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BSCC");
        getServer().getMessenger().registerIncomingPluginChannel(this, "BSCC", new ChannelListener());

        getCommand("bungeespigotcommandconnector").setExecutor(new Commands());
    }
    public void sendCommand(CommandSender sender, String command, String channel) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeUTF(channel);
            out.writeUTF(command);
            // A Player sender's own connection carries the message.
            if(sender instanceof Player) {
                out.writeUTF(sender.getName());
                ((Player) sender).sendPluginMessage(this, "BSCC", stream.toByteArray());
            }else {
                out.writeUTF("@CONSOLE");
                // Plugin messages need a player connection; route through any online player
                Iterables.getFirst(Bukkit.getOnlinePlayers(), null).sendPluginMessage(this, "BSCC", stream.toByteArray());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The name is written as given, even if no such player is online. The message goes through the
     * first online player's connection.
     */
    public void sendCommand(String sender, String command, String channel) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeUTF(channel);
            out.writeUTF(command);
            out.writeUTF(sender);
            Iterables.getFirst(Bukkit.getOnlinePlayers(), null).sendPluginMessage(this, "BSCC", stream.toByteArray());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag "resend" takes the place of the channel. It is followed by the command, the sender
     * name and the server name, in that order.
     */
    public void resend(String sender, String command, String server) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeUTF("resend");
            out.writeUTF(command);
            out.writeUTF(sender);
            out.writeUTF(server);
            Iterables.getFirst(Bukkit.getOnlinePlayers(), null).sendPluginMessage(this, "BSCC", stream.toByteArray());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static Spigot getInstance() {
        return spigot;
    }
}
