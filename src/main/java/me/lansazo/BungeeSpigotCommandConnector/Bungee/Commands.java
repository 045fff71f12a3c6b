/*
 * Implements the proxy command bcmd, alias bungeecmd, guarded by BSCC.Command, which runs a
 * command on backend servers as their console or as chosen players. The arguments are scanned
 * once, left to right. Flags set fields on a CommandBuilder made for that one call, after a
 * permission check, and every other word is appended to the command text. Flags may therefore
 * appear anywhere and the command words keep their order. executeSend then checks that a sender
 * and a destination were given, sends console commands as "BSCC" plugin messages and issues player
 * commands through the players' chat.
 */
package me.lansazo.BungeeSpigotCommandConnector.Bungee;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Commands extends Command {

    public Commands() {
        super("bcmd", "BSCC.Command", "bungeecmd");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments only the usage text is shown and nothing is run.
        if (args.length == 0) {
            sender.sendMessage("§cCommands: ");
            sender.sendMessage("§e/bcmd -console -all or -server:[servers] [cmd]  §3Execute a command from the console from a another server.");
            sender.sendMessage("§e/bcmd -player:[players] [cmd] §3Execute a command using a player in a defined server.");
            sender.sendMessage(TextComponent.fromLegacyText("§eEspecial modifiers: "));
            sender.sendMessage("§e-all §b>> Executes something on every server. (Most used with -console");
            sender.sendMessage("§e-server:[servers] §b>> Select a server to execute the command. (Most used with -player:[players]");
            sender.sendMessage(TextComponent.fromLegacyText("§6Examples: "));
            sender.sendMessage(TextComponent.fromLegacyText("§6/bcmd -console -server:lobby,pve,skyblock broadcast Have a nice day! §b>> Executes \"broadcast Have a ncie day\" on lobby, pve and skyblock."));
            sender.sendMessage(TextComponent.fromLegacyText("§6/bcmd -console -server:lobby broadcast Hello §b>> Executes \"broadcast Hello\" on on lobby."));
            sender.sendMessage(TextComponent.fromLegacyText("§6/bcmd -player:PlayerOne -server:PVE give PlayerTwo Diamond §b>> Executes \"give PlayerTwo Diamond\" on PVE server."));
            sender.sendMessage(TextComponent.fromLegacyText("§6/bcmd -player:PlayerOne,PlayerTwo -server:PVE,Skyblock give AnotherPlayer Diamond §b>> Executes \"give AnotherPlayer Diamond\" on PVE or Skyblock server."));
        } else {
            CommandBuilder builder = new CommandBuilder(sender);
            // Trace: "-console -server:lobby say hi" sets console, servers [lobby] and command
            // "say hi ". The prefix tests also match longer flags such as "-servers:x", and any
            // word starting with "-server" is taken as a flag, never as command text.
            for (String arg : args) {
                if (arg.equals("-console") || arg.equals("-bconsole")) {
                    builder.setFromConsole(true);
                } else if (arg.startsWith("-player") || arg.startsWith("-bplayer")) {
                    builder.translatePlayers(arg);
                } else if (arg.equals("-all")) {
                    builder.setWithAllServers(true);
                } else if (arg.startsWith("-server")) {
                    builder.translateServers(arg);
                } else {
                    builder.appendCmd(arg);
                }
            }
            builder.executeSend();
        }
    }

    /**
     * Holds one invocation's choices. The fields stay false or null until a permitted flag sets
     * them, and executeSend reads null players or servers as "not given".
     */
    private class CommandBuilder {

        private boolean console;
        private boolean all;
        private String[] players;
        private List<String> servers;
        private StringBuilder command;
        private CommandSender sender;

        public CommandBuilder(CommandSender sender) {
            this.sender = sender;
            command = new StringBuilder();
        }


        /**
         * Without permission the flag is skipped with a message and console keeps its current
         * value.
         */
        public void setFromConsole(boolean fromConsole) {
            if(!sender.hasPermission("BSCC.bungee.console")){
                sender.sendMessage(TextComponent.fromLegacyText("§cYou don't have permission to execute from console. Skipping tag."));
                return;
            }
            this.console = fromConsole;
        }

        public void translatePlayers(String players) {
            if(!sender.hasPermission("BSCC.bungee.player")){
                sender.sendMessage(TextComponent.fromLegacyText("§cYou don't have permission to force a player to execute a command. Skipping tag."));
                return;
            }

            // Only the part between the first and second colon is used, so "-player:A,B" gives [A,
            // B]. A later -player flag replaces the earlier list instead of adding to it.
            String data = players.split(":")[1];
            this.players = data.split(",");
        }

        /**
         * Each server needs its own node BSCC.bungee.server.<name>. Permitted names accumulate
         * over several -server flags, and duplicates are kept, so a server named twice receives
         * the command twice. The list is created only when the first name passes, so it stays null
         * if none do. Example: "-server:lobby,pve" with only lobby permitted gives [lobby] and one
         * warning.
         */
        public void translateServers(String usingServers) {
            String data = usingServers.split(":")[1];
            String[] names = data.split(",");
            for(String name : names){
                if(!sender.hasPermission("BSCC.bungee.server." + name)){
                    sender.sendMessage(TextComponent.fromLegacyText("§cYou don't have permission to execute commands on: " + name + ". Skipping Server."));
                } else {
                    if(this.servers == null){
                        this.servers = Lists.newArrayList();
                    }
                    this.servers.add(name);
                }
            }
        }

        public void setWithAllServers(boolean all) {
            if(!sender.hasPermission("BSCC.bungee.all")){
                sender.sendMessage(TextComponent.fromLegacyText("§cYou don't have permission to execute from every server.. Skipping tag."));
                return;
            }
            this.all = all;
        }

        /**
         * Every word gets a trailing space, so "say" then "hi" builds "say hi ".
         */
        public void appendCmd(String cmd){
            command.append(cmd).append(" ");
        }

        public void executeSend() {
            // Missing sender is checked before missing destination, and either stops before
            // anything is sent.
            if (!console && players == null) {
                sender.sendMessage(TextComponent.fromLegacyText("§cI don't know who will execute this command. \n §cAdd: -console or -player:[player]"));
                return;
            }
            if (!all && servers == null) {
                sender.sendMessage(TextComponent.fromLegacyText("§cI don't know were to execute this command. \n §cAdd: -all or -server:[server]"));
                return;
            }

            // The console and player branches are independent, so giving both -console and -player
            // sends the command both ways.
            if (console) {
                if (all) {
                    // -all reaches every server the proxy knows, with a fresh payload for each.
                    ProxyServer.getInstance().getServers().forEach((name, info) -> {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(stream);
                        try {
                            out.writeUTF("@CONSOLE");
                            out.writeUTF(command.toString());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        info.sendData("BSCC", stream.toByteArray());
                    });
                } else {
                    if (servers != null) {
                        for (String server : servers) {
                            ServerInfo found = ProxyServer.getInstance().getServerInfo(server);
                            if (found != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(stream);
                                try {
                                    out.writeUTF("@CONSOLE");
                                    out.writeUTF(command.toString());
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                found.sendData("BSCC", stream.toByteArray());
                            } else {
                                sender.sendMessage(TextComponent.fromLegacyText("§cServer " + server + " wasn't found."));
                            }
                        }
                    }
                }
            }

            // With -all each named player online on the proxy runs the command wherever they are
            // connected. The command goes through the player's chat with a leading slash, and
            // absent players are skipped without a message.
            if (players != null) {
                if (all) {
                    for (String player : players) {
                        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(player);
                        if (p != null) p.chat("/" + command.toString());
                    }
                } else {
                    if (servers != null) {
                        // A player only gets the command for a listed server they are currently
                        // on. Naming a player who is elsewhere does nothing for that server and
                        // sends no warning.
                        for (String server : servers) {
                            ServerInfo found = ProxyServer.getInstance().getServerInfo(server);
                            if (found != null) {
                                for (String player : players) {
                                    if (serverContainsPlayer(found, player)) {
                                        ProxyServer.getInstance().getPlayer(player).chat("/" + command.toString());
                                    }
                                }
                            } else {
                                sender.sendMessage(TextComponent.fromLegacyText("§cServer §e" + server + " §cwasn't found."));
                            }
                        }
                    }
                }
            }

            // Shown whenever both checks passed, even if every server or player turned out to be
            // missing.
            sender.sendMessage(TextComponent.fromLegacyText("§aExecuting Command."));
        }

        /**
         * Exact, case-sensitive comparison against the server's current players.
         */
        private boolean serverContainsPlayer(ServerInfo info, String playerName) {
            for (ProxiedPlayer player : info.getPlayers()) {
                if (player.getName().equals(playerName)) return true;
            }
            return false;
        }

    }

}
