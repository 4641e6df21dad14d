/*
 * Handles the proxy's /aipp command, which keeps a list of allowed IPs for each protected account
 * name under the "Config.Accountsprotected." section of the plugin's shared configuration. The
 * first argument picks a branch (add, remove or reload), each guarded by its own permission or the
 * catch-all aipp.all, and the second argument picks whether a whole account or one IP is affected.
 * Every change is written back with config.set and then saved through the plugin. Only players get
 * feedback in chat; console use is logged and ignored.
 */
package commands.titomaren.aipp;

import java.util.List;

import main.titomaren.aipp.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

/**
 * Proxy command registered under the name "aipp" that reads and edits the protected-account lists
 * held by the plugin's configuration.
 */
public class AIPP extends Command {
	public AIPP() {
		// Passes only the command name, so it has no aliases and no permission check at the
		// command level; each subcommand checks its own permission in execute.
		super("aipp");
	}
	/**
	 * Taken from Main when the command object is built, so Main's instance must already exist at
	 * that point.
	 */
	private Main plugin = Main.getInstance();
	@Override
	public void execute(CommandSender sender, String[] args) {
		// Only players are served; any other sender falls through to the log line at the bottom.
		if (sender instanceof ProxiedPlayer) {
			// The same Configuration object is shared with the plugin, so changes made here are
			// what plugin.saveConfig() writes out.
			Configuration config = plugin.config;
			ProxiedPlayer player = (ProxiedPlayer) sender;
				// With no arguments the help listing in the final else branch is shown instead.
				if (args.length > 0) {
					if (args[0].equalsIgnoreCase("add")) {
						// Either the specific add permission or aipp.all is enough; otherwise the
						// player only gets the no-permission message.
						if (player.hasPermission("aipp.add") || player.hasPermission("aipp.all")) {
							if (args.length == 4) {
								String nameplayer = args[2];
								String ipplayer = args[3];
								// The first argument after "add" picks the form: "account" creates
								// a protected entry, "ip" extends an existing one, and anything
								// else gets the unknown-command message.
								if (args[1].equalsIgnoreCase("account")) {
									// A new protected account can only be created while that name
									// is not connected to the proxy; otherwise the player is told
									// to have the user disconnect first.
									if (BungeeCord.getInstance().getPlayer(nameplayer) == null) {
										// The entry must not already exist; an existing account
										// gets the hint to use "add ip" instead.
										if (!config.contains("Config.Accountsprotected." + nameplayer)) {
											// Reads the list for the key just found absent and
											// then stores it under that key, so the account name
											// becomes present in the config.
											List<String> ips = config.getStringList("Config.Accountsprotected." + nameplayer);
											plugin.saveConfig();
											config.set("Config.Accountsprotected." + nameplayer, ips);
											plugin.saveConfig();
											// The success lines below are only sent once the
											// account key is confirmed present after the set and
											// save.
											if (config.contains("Config.Accountsprotected." + nameplayer)) {
												ips.add(ipplayer);
												plugin.saveConfig();
												player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a---------------------- &2[&a+&2] &a&lADD &a-----------------------")));
												player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " &fThe &e" + nameplayer + " &faccount has been correctly &aprotected")));
												player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a-----------------------------------------------------")));
										} 
									} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis account is already &aprotected&f. Execute this command &b/aipp add ip <PlayerName> <IP> &fto assign it an additional ip.")));
								} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " &fThis player is connected. It is mandatory that the user is disconnected in order to add protection to their account, tell him to disconnected in to add &aprotection &fto his account")));

							} else if (args[1].equalsIgnoreCase("ip")) {
								// Adding an IP needs an existing account entry; otherwise the
								// player is pointed to "add account".
								if (config.contains("Config.Accountsprotected." + nameplayer)) {
									List<String> ips = config.getStringList("Config.Accountsprotected." + nameplayer);
									plugin.saveConfig();
									// Duplicate IPs are refused, so each address appears at most
									// once per account and the list is left unchanged.
									if (!ips.contains(ipplayer)) {
										ips.add(ipplayer);
										// The extended list is written back under the same key
										// before saving.
										config.set("Config.Accountsprotected." + nameplayer, ips);
										plugin.saveConfig();
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a---------------------- &2[&a+&2] &a&lADD &a-----------------------")));
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " &fIP &e" + ipplayer + " &fhas been &asuccessfully added &fto the " + nameplayer + " account")));
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a-----------------------------------------------------")));
									} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " &fIP &e" + ipplayer + " &fis already protecting the &e" + nameplayer + " &faccount.")));
								} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',  " &fThis account &cno protect&f. Write &b/aipp add account <PlayerName> <IP> &ffor add &aprotection &fto a account.")));
							} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));
							
						} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));
					} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fYou &cdon't has permission &ffor execute this command.")));
					} else if (args[0].equalsIgnoreCase("remove")) {

						// Same rule as add: the remove permission or aipp.all.
						if (player.hasPermission("aipp.remove") || player.hasPermission("aipp.all")) {

							// The length check comes before reading args[1], so "/aipp remove"
							// with nothing else falls to the unknown-command message instead of
							// indexing past the array.
							if (args.length > 1 && args[1].equalsIgnoreCase("account")) {
								// "remove account <name>" takes exactly three arguments; other
								// counts get the unknown-command message.
								if (args.length == 3) {
									String nameplayer = args[2];
									if (config.contains("Config.Accountsprotected." + nameplayer)) {
										// Setting the key to null deletes the whole entry, so
										// config.contains is false for this name afterwards and
										// all of its IPs are gone.
										config.set("Config.Accountsprotected." + nameplayer, null);
										plugin.saveConfig();
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c--------------------- &4[&c-&4] &c&lREMOVE &c--------------------")));
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " " + nameplayer + " account has been successfully &cremoved")));
										player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c-----------------------------------------------------")));
									} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c&lERROR &7>> &e" + nameplayer + " account was &4never protected&f, you can't remove protection from an account that is not protected")));
								

								}
								 else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));

							 } else if (args.length > 1 && args[1].equalsIgnoreCase("ip")) {
								// "remove ip <name> <ip>" takes exactly four arguments.
								if (args.length == 4) {
									String nameplayer = args[2];
									String ipplayer = args[3];
									// Removing an IP from an account that has no entry gets the
									// same "never protected" error used by remove account.
									if (config.contains("Config.Accountsprotected." + nameplayer)) {
										List<String> ips = config.getStringList("Config.Accountsprotected." + nameplayer);
										plugin.saveConfig();
										// Only an IP already on the list can be removed; otherwise
										// an error naming that IP is sent.
										if (ips.contains(ipplayer)) {
											// Removes a single matching string; the account entry
											// itself stays in the config even if its list ends up
											// empty.
											ips.remove(ipplayer);
											// The shortened list replaces the stored one before
											// saving.
											config.set("Config.Accountsprotected." + nameplayer, ips);
											plugin.saveConfig();
											player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c--------------------- &4[&c-&4] &c&lREMOVE &c--------------------")));
											player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " &fIP &e" + ipplayer + " &fhas been &csuccessfully remove &fto the " + nameplayer + " account")));
											player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c-----------------------------------------------------")));
										} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c&lERROR &7>> &fThe IP &e" + ipplayer + " is &4not protecting &fthis account, you cannot delete the ip of that account")));
									
									} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&' , "&c&lERROR &7>> &e" + nameplayer + " account was &4never protected&f, you can't remove protection from an account that is not protected")));

								}
								else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));

							} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));

						} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cYou don't has permission for execute this command")));
						
					} else if (args[0].equalsIgnoreCase("reload")) {

						// The reload permission or aipp.all is required.
						if (player.hasPermission("aipp.reload") || player.hasPermission("aipp.all")) {
							// Only the bare "/aipp reload" is accepted, and it only sends a notice
							// without re-reading the configuration; any extra argument gets the
							// unknown-command message.
							if (args.length < 2) {

								// These lines are sent one by one as separate chat messages,
								// framed by two separator lines.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b-----------------------------------------------------")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&5 - reload &fcommand is temporarily disabled")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&f - please restart the server")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&f - will be added in &afuture updates")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b-----------------------------------------------------")));
							}
							else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));

						}
						else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cYou don't has permission for execute this command")));

					} else player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));
					} else {
						// Help listing when no arguments are given
						player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',"             &5&o&lAccountIPprotection")));
								// A single space gives an empty-looking line between the title and
								// the command list.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', " ")));
								// The help text only lists usage; it does not show which of the
								// permissions the player holds.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b/aipp &fFor see the plugin commands.")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b/aipp reload &fFor recharged the config.")));
								//ADD
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a---------------------- &2[&a+&2] &a&lADD &a-----------------------")));
								// Usage lines match the argument counts checked above: add account
								// and add ip take a name and an IP.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b/aipp add account <NameAccount> <IpPlayer>")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "   &fFor &aadd &fprotection to a account.")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b/aipp add ip <NameAccount> <IpPlayer> ")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "   &fFor &aadd &fa connection IP to a protected account.")));
								// Each section is closed with a separator line in its own colour.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&a-----------------------------------------------------")));
								
								//REMOVE
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&c--------------------- &4[&c-&4] &c&lREMOVE &c--------------------")));
								// Remove account takes only a name, while remove ip also takes the
								// IP, as checked by the three- and four-argument tests above.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&b/aipp remove account <NameAccount>")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "   &fTo &cremove &fprotection from this account.")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',"&b/aipp remove ip <NameAccount> <IpPlayer>")));
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "   &fFor &cremove &fa connection IP to a protected account.")));
								// This is the last help line; nothing in the help branch reads or
								// changes the configuration.
								player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&' , "&c-----------------------------------------------------")));
							}
									

			
		} else plugin.getLogger().info(ChatColor.translateAlternateColorCodes('&', "&cThis command cannot be run from the console"));
	}

}
