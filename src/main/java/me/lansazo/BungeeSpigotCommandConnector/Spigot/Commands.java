/*
 * Runs the plugin's single command. It shows help when there are no arguments. Otherwise it reads
 * flags that choose who runs a command on the proxy. Every other argument is joined into that
 * command, which is passed to `Spigot.sendCommand`.
 */
package me.lansazo.BungeeSpigotCommandConnector.Spigot;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Commands implements CommandExecutor {
    /**
     * This always returns true, so Bukkit never prints the command's usage text, even after a
     * permission failure.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the plugin's own command is handled; any other command name falls through and
        // returns true without doing anything.
        if(command.getName().equals("bungeespigotcommandconnector")) {
            if(args.length == 0) {
                if(!sender.hasPermission("BSCC.helpMessage")) {
                    sender.sendMessage("§cNo permission.");
                    return true;
                }

                sender.sendMessage("§cCommands: ");
                sender.sendMessage("§e/" + label + " -console [args]  §3send a message to bungee to be executed by the console.");
                sender.sendMessage("§e/" + label + " -player [args] §3send a message to bungee to be executed by the player who sends this. §c§lWARNING: §eIf you execute this from the console, this will be executed as the console.");

                sender.sendMessage("§6Extra info: ");
                sender.sendMessage("§eIf you want to execute a command from other players, use: -player:[player] instead of -player. Example: -player:ExampleUser or -player:ExampleUser,OtherUser");
            }else{
                // Flags may appear anywhere among the arguments. For example, `/bscc say -console
                // hi` gives console=true and cmd "say hi".
                boolean console = false;
                boolean player = false;
                StringBuilder sb = new StringBuilder();
                // This stays null unless a `-player:` argument appears, which keeps the per-name
                // send loop from running.
                String[] players = null;
                for (String arg : args) {
                    if (arg.equals("-console")) {
                        // The console flag is set only when the sender holds the permission.
                        // Without it, the sender is told here and nothing is sent for that flag.
                        if (sender.hasPermission("BSCC.spigot.console")) {
                            console = true;
                        }else{
                            sender.sendMessage("§cYou can't force the bungee-console to execute a bungee command.");
                        }
                    } else if (arg.startsWith("-player:")) {
                        // The text after the first colon is the name list. For example,
                        // `-player:A,B` gives ["A","B"]. A later `-player:` argument replaces the
                        // earlier list rather than adding to it.
                        String data = arg.split(":")[1];

                        players = data.split(",");
                    } else if (arg.equals("-player")) {
                        if (sender.hasPermission("BSCC.spigot.self")) {
                            player = true;
                        }else{
                            sender.sendMessage("§cYou can't force a player to execute a bungee command.");
                        }
                    } else {
                        // Each non-flag argument gets a trailing space, and the trim below removes
                        // the last one.
                        sb.append(arg).append(" ");
                    }
                }
                String cmd = sb.toString().trim();
                // The console, self and other-player sends are independent. One call can send up
                // to all three, in this order, each with the same cmd.
                if (console) {
                    if (sender.hasPermission("BSCC.spigot.console")) {
                        Spigot.getInstance().sendCommand(Bukkit.getConsoleSender(), cmd, "bungee");
                    }else{
                        sender.sendMessage("§cYou don't have permission to execute a command on bungeeconsole.");
                    }
                }
                if (player) {
                    if (sender.hasPermission("BSCC.spigot.self")) {
                        Spigot.getInstance().sendCommand(sender, cmd, "bungee");
                    }else{
                        sender.sendMessage("§cYou don't have permission to execute a command on bungee with yourself.");
                    }
                }

                if(players != null) {
                    if(sender.hasPermission("BSCC.spigot.other")) {
                        for (String name : players) {
                            // Each listed name gets its own message. The names are sent as typed
                            // and are not checked against online players here.
                            Spigot.getInstance().sendCommand(name, cmd, "bungee");
                        }
                    }else{
                        sender.sendMessage("§cYou don't have permission to execute a command on bungee with any other player.");
                    }
                }
            }
        }

        return true;
    }
}
