/*
 * Handles "BSCC" plugin messages reaching the proxy, dispatching on a leading UTF sub-channel
 * name. A "resend" message carries a command, a target and a server name. It is repacked as target
 * then command, the same layout API and bcmd send, and forwarded to that server. A "bungee"
 * message carries a command and a target and is run on the proxy as that player, or as the console
 * for "@CONSOLE".
 */
package me.lansazo.BungeeSpigotCommandConnector.Bungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class MessagingListener implements Listener {

    @EventHandler
    public void onPluginMessageReceived(PluginMessageEvent e) {
        if (!e.getTag().equals("BSCC")) return;
        // Cancelled before the sender check, so a "BSCC" message is never passed on, even one sent
        // by a player's client rather than a backend.
        e.setCancelled(true);
        if (!(e.getSender() instanceof Server)) {
            return;
        }
        ByteArrayDataInput in = ByteStreams.newDataInput(e.getData());

        String subc = in.readUTF();

        // The fields must be read in the order the sender wrote them. An unknown sub-channel is
        // ignored.
        if (subc.equals("resend")) {
            String cmd = in.readUTF();
            String player = in.readUTF();
            String server = in.readUTF();

            ServerInfo serverInfo = ProxyServer.getInstance().getServerInfo(server);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeUTF(player);
                out.writeUTF(cmd);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // An unknown server name drops the message without notice.
            if (serverInfo != null) serverInfo.sendData("BSCC", stream.toByteArray());
        }

        if (subc.equals("bungee")) {
            String cmd = in.readUTF();
            String player = in.readUTF();
            if (!player.equals("@CONSOLE")) {
                // An offline player name drops the command.
                ProxiedPlayer p = ProxyServer.getInstance().getPlayer(player);
                if (p != null) {
                    ProxyServer.getInstance().getPluginManager().dispatchCommand(p, cmd);
                }
            } else {
                ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), cmd);
            }
        }
    }
}
