package me.lansazo.BungeeSpigotCommandConnector;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.*;

import org.junit.*;


public class JobsIT {
    private static Host proxy, lobby, pve;
    private static String started;

    @BeforeClass
    public static void start() throws Exception {
        // One folder serves as the plugins folder of all three hosts, so they load the same two
        // jars.
        Path plugins = Files.createTempDirectory("plugins");
        // The plug-in must already be packaged at this path; Files.copy throws otherwise and no
        // test runs.
        Files.copy(Paths.get("target/BungeeSpigotCommandConnector-1.0.jar"), plugins.resolve("BungeeSpigotCommandConnector.jar"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("ApiCaller.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: ApiCaller\nmain: " + ApiCaller.OnServer.class.getName() + "\ndepend: [BungeeSpigotCommandConnector]\ncommands:\n  apicall: {}\n").getBytes());
            jar.putNextEntry(new JarEntry("bungee.yml"));
            // bungee.yml spells the dependency key depends, the BungeeCord form, so the proxy's
            // PluginManager enables the connector first.
            jar.write(("name: ApiCaller\nmain: " + ApiCaller.OnProxy.class.getName() + "\ndepends: [BungeeSpigotCommandConnector]\n").getBytes());
            // startsWith also picks up the nested and anonymous classes, such as
            // ApiCaller$OnServer.class and ApiCaller$OnProxy$1.class, which the hosts load from
            // this jar.
            for (File file : new File("target/test-classes/me/lansazo/BungeeSpigotCommandConnector").listFiles((dir, name) -> name.startsWith("ApiCaller"))) {
                jar.putNextEntry(new JarEntry("me/lansazo/BungeeSpigotCommandConnector/" + file.getName()));
                jar.write(Files.readAllBytes(file.toPath()));
            }
        }
        // The proxy starts first because both servers connect to port 25599 as they start. Alice
        // may use bcmd with the player tag and the lobby server; Carol may only run bcmd itself.
        proxy = new Host("proxy", "stubs.ProxyStandIn", "-Dport=25599", "-Dplugins=" + plugins,
                "-Dperms.Alice=BSCC.Command,BSCC.bungee.player,BSCC.bungee.server.lobby", "-Dperms.Carol=BSCC.Command");
        // expect returns every line up to the match, so started gathers the startup log, plugin
        // enable lines included.
        started = proxy.expect("Proxy listening");
        lobby = new Host("bukkit", "stubs.ServerStandIn", "-Dname=lobby", "-Dport=25599", "-Dplugins=" + plugins, "-Dplayers=Alice,Carol",
                "-Dperms.Alice=BSCC.helpMessage,BSCC.spigot.other,BSCC.spigot.self", "-Dperms.Carol=BSCC.spigot.self");
        started += proxy.expect("Server lobby linked") + lobby.expect("linked");
        pve = new Host("bukkit", "stubs.ServerStandIn", "-Dname=pve", "-Dport=25599", "-Dplugins=" + plugins, "-Dplayers=Bob");
        // Waiting for this line makes sure Bob is known to the proxy before any test runs.
        proxy.expect("Server pve linked");
    }

    @AfterClass
    public static void stop() {
        // Closing stdin ends a host's console loop and, with its other threads daemons, the
        // process; the null check covers a start that failed partway.
        for (Host host : Arrays.asList(proxy, lobby, pve)) if (host != null) host.console.close();
    }

    @Test
    public void bothHostsEnableThePlugin() {
        assertTrue(started.contains("Enabled plugin BungeeSpigotCommandConnector version 1.0 by lansazo"));
        assertTrue(started.contains("Enabled plugin BungeeSpigotCommandConnector\n"));
    }

    @Test
    public void bcmdAloneShowsTheHelp() throws Exception {
        proxy.type("bcmd", "[CONSOLE] Commands:", "[CONSOLE] /bcmd -player:PlayerOne,PlayerTwo -server:PVE,Skyblock give");
    }

    @Test
    public void consoleRunsOnNamedServersOrAll() throws Exception {
        // The unknown server is reported to the console while the two known servers still run the
        // command.
        proxy.type("bcmd -console -server:lobby,pve,nowhere say named", "[CONSOLE] Server nowhere wasn't found.");
        lobby.expect("CONSOLE issued server command: /say named");
        pve.expect("CONSOLE issued server command: /say named");
        proxy.type("bcmd -console -all say everyone");
        lobby.expect("CONSOLE issued server command: /say everyone");
        pve.expect("CONSOLE issued server command: /say everyone");
    }

    @Test
    public void playersRunOnTheNamedServerOrWhereTheyAre() throws Exception {
        proxy.type("bcmd -player:Alice,Bob -server:lobby give Carol diamond");
        lobby.expect("Alice issued server command: /give Carol diamond");
        proxy.type("bcmd -player:Ghost,Bob -all say wherever");
        // expect returns all that pve printed before this match, so no diamond shows the
        // lobby-only give never ran on pve.
        assertFalse(pve.expect("Bob issued server command: /say wherever").contains("diamond"));
    }

    @Test
    public void bcmdNeedsWhoAndWhere() throws Exception {
        // With no executor tag the command is refused; with -console but no server tag it is
        // refused for want of a place.
        proxy.type("bcmd say refused", "executed command: /bcmd say refused", "[CONSOLE] I don't know who will execute this command.");
        proxy.type("bcmd -console say refused", "executed command: /bcmd -console say refused", "[CONSOLE] I don't know were to execute this command.");
    }

    @Test
    public void bcmdSkipsTagsWithoutPermission() throws Exception {
        proxy.type("Bob: bcmd -console -all say refused", "[Bob] You do not have permission to execute this command!");
        // Each tag Alice may not use is skipped with its own message, and with no executor left
        // the command is refused.
        proxy.type("Alice: bcmd -console -all say refused", "[Alice] You don't have permission to execute from console.",
                "[Alice] You don't have permission to execute from every server.", "[Alice] I don't know who");
        proxy.type("Carol: bcmd -player:Carol -server:pve say refused", "[Carol] You don't have permission to force a player",
                "[Carol] You don't have permission to execute commands on: pve.", "[Carol] I don't know who");
    }

    @Test
    public void spigotHelpNeedsPermission() throws Exception {
        lobby.type("bungeespigotcommandconnector", "[CONSOLE] Commands:");
        lobby.type("Carol: bungeespigotcommandconnector", "[Carol] No permission.");
    }

    @Test
    public void proxyRunsWhatAServerSendsAsConsoleOrSender() throws Exception {
        // Typed on the lobby, checked on the proxy: -console runs bcmd there as the proxy console,
        // -player as the player who typed it.
        lobby.type("bungeespigotcommandconnector -console bcmd asconsole");
        proxy.expect("CONSOLE executed command: /bcmd asconsole");
        lobby.type("Alice: bungeespigotcommandconnector -player bcmd asself");
        proxy.expect("Alice executed command: /bcmd asself");
        lobby.type("Carol: bungeespigotcommandconnector -player bcmd asself");
        proxy.expect("Carol executed command: /bcmd asself");
        lobby.type("Alice: bungeespigotcommandconnector -player bcmd");
        proxy.expect("[Alice] Commands:");
        // From the lobby console, -player has no player to act as, and the proxy runs the command
        // as its console.
        lobby.type("bungeespigotcommandconnector -player bcmd asself");
        proxy.expect("CONSOLE executed command: /bcmd asself");
    }

    @Test
    public void proxyRunsItAsEachNamedPlayer() throws Exception {
        // Each named player runs it on the proxy in turn; Bob is refused there for lacking the
        // bcmd permission.
        lobby.type("bungeespigotcommandconnector -player:Alice,Bob bcmd asothers");
        proxy.expect("Alice executed command: /bcmd asothers");
        proxy.expect("[Bob] You do not have permission to execute this command!");
    }

    @Test
    public void spigotTagsNeedPermission() throws Exception {
        pve.type("Bob: bungeespigotcommandconnector -console -player bcmd asself", "[Bob] You can't force the bungee-console",
                "[Bob] You can't force a player");
        lobby.type("Carol: bungeespigotcommandconnector -player:Bob bcmd asothers", "[Carol] You don't have permission to execute a command on bungee with any other player.");
    }

    @Test
    public void apiRunsServerCommandsFromTheProxy() throws Exception {
        proxy.type("apicall spigotConsole pve - say fromproxy-console");
        pve.expect("CONSOLE issued server command: /say fromproxy-console");
        proxy.type("apicall spigotPlayers lobby Bob,Carol say fromproxy-players");
        // Bob is not on lobby, so only Carol runs it, and nothing lobby printed before her line
        // names Bob.
        assertFalse(lobby.expect("Carol issued server command: /say fromproxy-players").contains("Bob"));
    }

    @Test
    public void apiRunsServerCommandsFromAServerThroughResend() throws Exception {
        // An unknown server target comes first; the lines after check that pve still gets the next
        // send and that the proxy printed no event error meanwhile.
        lobby.type("apicall spigotConsole nowhere - say fromserver-console");
        lobby.type("apicall spigotConsole pve - say fromserver-console");
        pve.expect("CONSOLE issued server command: /say fromserver-console");
        // println instead of type, so the text read up to the help line can be searched below.
        proxy.console.println("bcmd");
        assertFalse(proxy.expect("[CONSOLE] Commands:").contains("Error dispatching event"));
        pve.type("apicall spigotPlayers lobby Carol say fromserver-players");
        lobby.expect("Carol issued server command: /say fromserver-players");
    }

    @Test
    public void apiRunsProxyCommandsFromTheProxy() throws Exception {
        // Unused slots hold -; the proxy's own log shows the command ran as the console, then as
        // Alice.
        proxy.type("apicall bungeeConsole - - bcmd fromproxy-bconsole", "CONSOLE executed command: /bcmd fromproxy-bconsole");
        proxy.type("apicall bungeePlayers - Alice bcmd fromproxy-bplayers", "Alice executed command: /bcmd fromproxy-bplayers");
    }

    @Test
    public void apiRunsProxyCommandsFromAServer() throws Exception {
        pve.type("apicall bungeeConsole - - bcmd fromserver-bconsole");
        proxy.expect("CONSOLE executed command: /bcmd fromserver-bconsole");
        pve.type("apicall bungeePlayers - Alice bcmd fromserver-bplayers");
        proxy.expect("Alice executed command: /bcmd fromserver-bplayers");
    }

    // a stand-in host: lines typed at its console, what it prints read line by line
    static class Host {
        final PrintStream console;
        /**
         * Filled by a reader thread and drained by expect; lines read by one expect are gone for
         * the next.
         */
        final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

        Host(String stub, String main, String... settings) throws IOException {
            List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", "stubs/" + stub + "/target/classes:stubs/" + stub + "/target/lib/*"));
            command.addAll(Arrays.asList(settings));
            command.add(main);
            // Merged stderr matters: the proxy's logger writes to stderr, and its executed-command
            // lines are among those the tests wait for.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            console = new PrintStream(process.getOutputStream(), true);
            new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(printed::add)).start();
        }

        // types line, then waits for each text in turn on this host
        void type(String line, String... texts) throws InterruptedException {
            console.println(line);
            for (String text : texts) expect(text);
        }

        // the lines printed up to the first that holds text
        String expect(String text) throws InterruptedException {
            StringBuilder seen = new StringBuilder();
            // Each poll waits up to 10 seconds for the next line, so the wait restarts with every
            // unmatched line; ten quiet seconds end the search.
            for (String line; (line = printed.poll(10, TimeUnit.SECONDS)) != null; ) {
                seen.append(line).append('\n');
                if (line.contains(text)) return seen.toString();
            }
            throw new AssertionError("Nothing printed holds \"" + text + "\" after:\n" + seen);
        }
    }
}
