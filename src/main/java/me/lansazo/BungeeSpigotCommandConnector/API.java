/*
 * Lets other plugins run a command either on a backend server or on the proxy, and works out once,
 * when the class loads, which side it is running on. On the proxy, a command for a backend is
 * packed as a UTF target followed by the UTF command and sent over the "BSCC" channel to the named
 * server. The target is a player name or "@CONSOLE". Proxy commands are dispatched directly. On a
 * server, each call is handed to the Spigot plugin instance instead. Proxy-side calls need
 * Bungee.getBungee() to have been set by the plugin's onEnable first.
 */
package me.lansazo.BungeeSpigotCommandConnector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.lansazo.BungeeSpigotCommandConnector.Bungee.Bungee;
import me.lansazo.BungeeSpigotCommandConnector.Spigot.Spigot;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class API {

    // a server has the Bukkit API, a proxy has not: resolving Spigot there would fail
    private static final boolean isBungee = API.class.getClassLoader().getResource("org/bukkit/Bukkit.class") == null;

    /**
     * An unknown server name makes the proxy branch do nothing and report nothing. writeUTF throws
     * an IOException (UTFDataFormatException) for text over 65535 encoded bytes; the trace is then
     * printed and whatever was already written is still sent.
     */
    public static void sendSpigotCommandConsole(String server, String cmd){
        if(isBungee){
            ServerInfo serverInfo = Bungee.getBungee().getProxy().getServerInfo(server);
            if(serverInfo != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                try {
                    out.writeUTF("@CONSOLE");
                    out.writeUTF(cmd);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                serverInfo.sendData("BSCC",stream.toByteArray());
            }
        }else{
            Spigot.getInstance().resend("@CONSOLE",cmd,server);
        }
    }

    /**
     * Each player gets a separate buffer and message, so the receiver sees one target/command pair
     * per message; an empty players array sends nothing.
     */
    public static void sendSpigotCommandPlayers(String server, String cmd, String... players){
        if(isBungee){
            ServerInfo serverInfo = Bungee.getBungee().getProxy().getServerInfo(server);
            if(serverInfo != null){
                for(String player : players){
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(stream);
                    try {
                        out.writeUTF(player);
                        out.writeUTF(cmd);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    serverInfo.sendData("BSCC",stream.toByteArray());
                }
            }
        }else{
            for(String player : players){
                Spigot.getInstance().resend(player, cmd, server);
            }
        }
    }
    
    
    /**
     * On a server the literal "bungee" goes in the slot where the other methods pass a server
     * name.
     */
    public static void sendBungeeCommandConsole(String cmd){
        if(isBungee){
            Bungee.getBungee().getProxy().getPluginManager().dispatchCommand(Bungee.getBungee().getProxy().getConsole(),cmd);
        }else{
            Spigot.getInstance().sendCommand("@CONSOLE",cmd,"bungee");
        }
    }
    
    /**
     * Players who are not online on the proxy are skipped without notice.
     */
    public static void sendBungeeCommandPlayers(String cmd, String... players){
       if(isBungee){
           for(String s : players){
               ProxiedPlayer proxiedPlayer = Bungee.getBungee().getProxy().getPlayer(s);
               // cast through Object: else a server's verifier loads CommandSender, which only a proxy has
               if(proxiedPlayer != null) Bungee.getBungee().getProxy().getPluginManager().dispatchCommand((CommandSender) (Object) proxiedPlayer,cmd);
           }
       } else{
           for(String s : players){
               Spigot.getInstance().sendCommand(s,cmd,"bungee");
           }
       }
    }

}
