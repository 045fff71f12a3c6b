/*
 * Test plug-in whose apicall command, on a server through OnServer or on the proxy through
 * OnProxy, hands its words to call, which picks one of API's four sends by the first word. The
 * second word names the server, the third is a comma-separated player list, and the rest rejoin
 * with spaces as the command, so unused slots take a placeholder such as -.
 */
package me.lansazo.BungeeSpigotCommandConnector;

import java.util.Arrays;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

import org.bukkit.plugin.java.JavaPlugin;

// Another plug-in, on either host, whose command calls API: apicall <call> <server> <players> <command...>
public class ApiCaller {
    static void call(String[] args) {
        // Needs at least three words: with fewer, copyOfRange throws before anything is sent.
        String cmd = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        String[] players = args[2].split(",");
        if (args[0].equals("spigotConsole")) API.sendSpigotCommandConsole(args[1], cmd);
        if (args[0].equals("spigotPlayers")) API.sendSpigotCommandPlayers(args[1], cmd, players);
        if (args[0].equals("bungeeConsole")) API.sendBungeeCommandConsole(cmd);
        if (args[0].equals("bungeePlayers")) API.sendBungeeCommandPlayers(cmd, players);
    }

    public static class OnServer extends JavaPlugin {
        public void onEnable() {
            getCommand("apicall").setExecutor((sender, command, label, args) -> {
                call(args);
                return true;
            });
        }
    }

    public static class OnProxy extends Plugin {
        public void onEnable() {
            getProxy().getPluginManager().registerCommand(this, new Command("apicall") {
                public void execute(CommandSender sender, String[] args) {
                    call(args);
                }
            });
        }
    }
}
