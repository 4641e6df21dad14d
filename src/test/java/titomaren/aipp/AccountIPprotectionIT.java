/*
 * Integration tests that copy the built plug-in jar, whose path comes from the plugin.jar system
 * property, into a temporary plugins folder and start one proxy on it for the whole class. Each
 * test feeds console lines to the proxy's handle method and judges the result two ways: by the
 * text captured from standard output, and by rereading config.yml from disk. loadPlugin must run
 * before any test, because it builds the proxy and connects Admin, who issues most commands.
 * Checking the file rather than the plug-in's in-memory config means a change only passes if the
 * command also saved it.
 */
package titomaren.aipp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Loads the packaged plug-in through the stand-in proxy, as the proxy does, and drives it with
 * console lines. The proxy is shared, so each test uses its own account names.
 */
class AccountIPprotectionIT {
    /**
     * Reply expected for a wrong argument count or an unknown subcommand; the tests match it after
     * the "[Admin] " prefix so that it is tied to the sender.
     */
    private static final String UNKNOWN = "This command no exist";
    /**
     * Substring counted, not just searched for, in the permission test, so that each refused
     * command is seen once.
     */
    private static final String NO_PERMISSION = "don't has permission";
    private static BungeeCord proxy;
    private static File configFile;

    @BeforeAll
    static void loadPlugin() throws IOException {
        Path plugins = Files.createTempDirectory("plugins");
        Path jar = Paths.get(System.getProperty("plugin.jar"));
        Files.copy(jar, plugins.resolve(jar.getFileName()));
        configFile = plugins.resolve("AccountIPprotection/config.yml").toFile();
        // The proxy is assigned inside the action so that everything printed while it loads and
        // enables the jar, including the enable log record, ends up in out.
        String out = run(() -> proxy = new BungeeCord(plugins.toFile()));
        assertTrue(out.contains("Enabled plugin AccountIPprotection"), out);
        // Admin holds aipp.all and stays connected for the whole class, which is why Admin also
        // receives the kick title in the login test.
        run("join Admin 127.0.0.1 aipp.all");
    }

    /**
     * Passes the lines to handle one after another in the given order, and returns all of their
     * output joined as one string.
     */
    private static String run(String... lines) {
        return run(() -> Arrays.stream(lines).forEach(proxy::handle));
    }

    /**
     * System.out is swapped only for the duration of the action. The finally block restores it
     * even when the action throws, so a failure cannot leave later output hidden in the buffer.
     */
    private static String run(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * Reloaded on every call, so the result shows only what the plug-in has already saved to disk.
     */
    private static Configuration saved() throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    }

    /**
     * The raw value is returned and compared with a List by equals, so it must be a list of
     * strings. An account that was never added gives null.
     */
    private static Object ips(String account) throws IOException {
        return saved().get("Config.Accountsprotected." + account);
    }

    @Test
    void enableWritesDefaultConfigAndRegistersCommand() throws IOException {
        Configuration config = saved();
        assertTrue(config.getString("Config.Messages.KickMessage").contains("protected"));
        assertEquals(2, config.getStringList("Config.Messages.WarningMessages").size());
        assertTrue(config.getString("Config.Titles.WarningTitle").contains("WARNING"));
        assertTrue(config.getString("Config.Titles.WarningSubTitle").contains("%account%"));
        assertTrue(proxy.getPluginManager().isExecutableCommand("aipp", proxy.getConsole()));
    }

    @Test
    void helpListsTheCommands() {
        String out = run("chat Admin /aipp");
        // startsWith also proves that nothing was printed before the help header.
        assertTrue(out.startsWith("[Admin]              AccountIPprotection"), out);
        for (String line : new String[] {"/aipp reload", "/aipp add account", "/aipp add ip", "/aipp remove account", "/aipp remove ip"}) {
            assertTrue(out.contains("[Admin] " + line + " "), line);
        }
    }

    @Test
    void addAccountProtectsIt() throws IOException {
        String out = run("chat Admin /aipp add account Alex 127.0.0.5");
        assertTrue(out.contains("The Alex account has been correctly protected"), out);
        assertEquals(Collections.singletonList("127.0.0.5"), ips("Alex"));
    }

    @Test
    void addIpAddsASecondIp() throws IOException {
        run("chat Admin /aipp add account Bea 127.0.0.5");
        String out = run("chat Admin /aipp add ip Bea 127.0.0.6");
        assertTrue(out.contains("IP 127.0.0.6 has been successfully added to the Bea account"), out);
        assertEquals(Arrays.asList("127.0.0.5", "127.0.0.6"), ips("Bea"));
    }

    @Test
    void removeAccountDropsTheEntry() throws IOException {
        run("chat Admin /aipp add account Cid 127.0.0.5");
        String out = run("chat Admin /aipp remove account Cid");
        assertTrue(out.contains("Cid account has been successfully removed"), out);
        assertFalse(saved().contains("Config.Accountsprotected.Cid"));
    }

    @Test
    void removeIpDropsItFromTheList() throws IOException {
        run("chat Admin /aipp add account Dan 127.0.0.5", "chat Admin /aipp add ip Dan 127.0.0.6");
        String out = run("chat Admin /aipp remove ip Dan 127.0.0.5");
        // The expected text is matched word for word, so it has to change whenever the plug-in's
        // message changes.
        assertTrue(out.contains("IP 127.0.0.5 has been successfully remove to the Dan account"), out);
        assertEquals(Collections.singletonList("127.0.0.6"), ips("Dan"));
    }

    @Test
    void reloadOnlyPrintsTheNotice() {
        String out = run("chat Admin /aipp reload");
        assertTrue(out.contains("[Admin]  - reload command is temporarily disabled"), out);
        assertTrue(out.contains("[Admin]  - please restart the server"), out);
    }

    @Test
    void loginFromAnUnlistedIpIsKickedAndStaffAlerted() {
        // Staff holds only aipp.notify and Guest holds no permissions, so only Staff and Admin
        // should get the alert.
        run("chat Admin /aipp add account Eve 127.0.0.5", "join Staff 127.0.0.1 aipp.notify", "join Guest 127.0.0.1");
        String out = run("join Eve 127.0.0.9");
        assertTrue(out.contains("[Eve] kicked: This account is protected. You cannot enter it from this IP."), out);
        // This line is matched without a player prefix, so it may come from a log record rather
        // than from a message sent to a player.
        assertTrue(out.contains("A person has tried to enter with the Eve account from ip 127.0.0.9 and has been kicked"), out);
        assertTrue(out.contains("[Staff] WARNING >> A person has tried to enter with the Eve account from ip 127.0.0.9"), out);
        assertTrue(out.contains("[Staff] They have been kicked. The account was probably hacked."), out);
        assertTrue(out.contains("[Staff] title: WARNING / Eve tried to enter from 127.0.0.9"), out);
        assertTrue(out.contains("[Admin] title: WARNING / Eve tried to enter from 127.0.0.9"), out);
        assertFalse(out.contains("[Guest]"), out);
        // Staff and Guest leave here so that later tests do not receive their alerts.
        run("quit Staff", "quit Guest");

        // The kick removed Eve from the players, so she can join again. A login from her listed IP
        // must print nothing at all and leave her connected.
        out = run("join Eve 127.0.0.5");
        assertEquals("", out);
        assertNotNull(proxy.getPlayer("Eve"));
    }

    @Test
    void consoleIsRefused() throws IOException {
        // A line without "chat" is dispatched as the console.
        String out = run("aipp add account Finn 127.0.0.5");
        assertTrue(out.contains("[AccountIPprotection] This command cannot be run from the console"), out);
        assertFalse(saved().contains("Config.Accountsprotected.Finn"));
    }

    @Test
    void eachSubcommandChecksItsOwnPermission() {
        String out = run("join Guest2 127.0.0.1", "chat Guest2 /aipp add ip Nobody 127.0.0.2",
                "chat Guest2 /aipp remove account Nobody", "chat Guest2 /aipp reload", "chat Guest2 /aipp add");
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences: four refusals give five pieces. The bare "/aipp add"
        // is also refused here, not reported as unknown, so the permission check comes before the
        // argument count.
        assertEquals(4, out.split(NO_PERMISSION, -1).length - 1, out);

        // aipp.add lets add ip get as far as the account check, while reload is still refused, so
        // exactly one refusal is expected.
        out = run("join Adder 127.0.0.1 aipp.add", "chat Adder /aipp add ip Nobody 127.0.0.2", "chat Adder /aipp reload");
        assertTrue(out.contains("This account no protect"), out);
        assertEquals(1, out.split(NO_PERMISSION, -1).length - 1, out);

        out = run("join Remover 127.0.0.1 aipp.remove", "chat Remover /aipp remove account Nobody", "chat Remover /aipp add ip Nobody 127.0.0.2");
        assertTrue(out.contains("Nobody account was never protected"), out);
        assertEquals(1, out.split(NO_PERMISSION, -1).length - 1, out);

        out = run("join Reloader 127.0.0.1 aipp.reload", "chat Reloader /aipp reload", "chat Reloader /aipp remove account Nobody");
        assertTrue(out.contains("reload command is temporarily disabled"), out);
        assertEquals(1, out.split(NO_PERMISSION, -1).length - 1, out);
    }

    @Test
    void addRefusesAnOnlinePlayerAProtectedAccountAndADuplicateIp() throws IOException {
        // Gus is online when the command runs, so the account must not be written.
        String out = run("join Gus 127.0.0.1", "chat Admin /aipp add account Gus 127.0.0.5");
        assertTrue(out.contains("This player is connected"), out);
        assertFalse(saved().contains("Config.Accountsprotected.Gus"));

        run("chat Admin /aipp add account Hal 127.0.0.5");
        out = run("chat Admin /aipp add account Hal 127.0.0.6");
        assertTrue(out.contains("This account is already protected"), out);
        out = run("chat Admin /aipp add ip Hal 127.0.0.5");
        assertTrue(out.contains("IP 127.0.0.5 is already protecting the Hal account."), out);
        assertEquals(Collections.singletonList("127.0.0.5"), ips("Hal"));

        out = run("chat Admin /aipp add ip Ivy 127.0.0.5");
        assertTrue(out.contains("This account no protect. Write /aipp add account"), out);
        assertFalse(saved().contains("Config.Accountsprotected.Ivy"));
    }

    @Test
    void removeRefusesWhatIsNotProtected() throws IOException {
        String out = run("chat Admin /aipp remove account Jon");
        assertTrue(out.contains("ERROR >> Jon account was never protected"), out);
        out = run("chat Admin /aipp remove ip Jon 127.0.0.5");
        assertTrue(out.contains("ERROR >> Jon account was never protected"), out);

        run("chat Admin /aipp add account Kim 127.0.0.5");
        out = run("chat Admin /aipp remove ip Kim 127.0.0.6");
        assertTrue(out.contains("ERROR >> The IP 127.0.0.6 is not protecting this account"), out);
        assertEquals(Collections.singletonList("127.0.0.5"), ips("Kim"));
    }

    @Test
    void missingOrExtraArgumentsAndUnknownSubcommandsAreUnknown() throws IOException {
        // Each line has either too few or too many words for its subcommand, or names a subcommand
        // that does not exist.
        String[] lines = {"/aipp add", "/aipp add account Lou", "/aipp remove", "/aipp remove account",
                "/aipp remove ip Lou", "/aipp add account Lou 127.0.0.5 extra", "/aipp add other Lou 127.0.0.5",
                "/aipp remove account Lou extra", "/aipp remove ip Lou 127.0.0.5 extra", "/aipp remove other Lou",
                "/aipp reload extra", "/aipp other"};
        for (String line : lines) {
            assertTrue(run("chat Admin " + line).contains("[Admin] " + UNKNOWN), line);
        }
        assertFalse(saved().contains("Config.Accountsprotected.Lou"));
    }

    @Test
    void anEmptyListKicksEveryLoginAndNoEntryIsNeverChecked() throws IOException {
        // Removing the last IP leaves an empty list under the account instead of deleting the
        // entry.
        run("chat Admin /aipp add account Max 127.0.0.5", "chat Admin /aipp remove ip Max 127.0.0.5");
        assertEquals(Collections.emptyList(), ips("Max"));
        // With an empty list, no IP matches, so even the IP that used to be listed is kicked.
        assertTrue(run("join Max 127.0.0.5").contains("[Max] kicked: "));

        // Ned was never added, so his login is not checked at all.
        String out = run("join Ned 127.0.0.9");
        assertFalse(out.contains("kicked"), out);
    }
}
