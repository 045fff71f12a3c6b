/*
 * Proxy plugin entry point that stores itself for API's static lookups, then registers the "BSCC"
 * channel, the message listener and the bcmd command.
 */
package me.lansazo.BungeeSpigotCommandConnector.Bungee;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class Bungee extends Plugin {

    private static Bungee bungee;

    @Override
    public void onEnable() {
        bungee = this;
        getProxy().registerChannel("BSCC");
        getProxy().getPluginManager().registerListener(this, new MessagingListener());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Commands());
    }

    public static Bungee getBungee() {
        return bungee;
    }

}
