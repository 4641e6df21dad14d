/*
 * Enforces a per-account IP allowlist when players join the proxy. On each post-login event the
 * handler looks up the player's name in the protected-accounts section of the plugin's
 * configuration. If an entry exists and the connecting address is not in it, the player is
 * disconnected with the configured kick message. The rejection is then written as a warning banner
 * to the proxy log, and sent as chat lines plus an on-screen title to every online player holding
 * either notify permission. Names without an entry are never checked.
 */
package events.titomaren.aipp;

import java.util.List;

import main.titomaren.aipp.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener{

    private Main plugin;

    public PlayerListener(Main plugin){
        this.plugin = plugin;
    }

    @EventHandler
    public void toEnter(PostLoginEvent event) {
        // The configuration is read from the plugin each time the event fires, so the handler uses
        // whatever Configuration object that field holds at that moment.
        Configuration config = plugin.config;
        ProxiedPlayer p = event.getPlayer();
        String name = p.getName();
        String ip = p.getAddress().getHostString();
        // An account listed with an empty list admits no address, since every IP then fails the
        // contains test below.
        if(config.contains("Config.Accountsprotected." + name)) {
            List<String> ips = config.getStringList("Config.Accountsprotected." + name);
            if(!ips.contains(ip)){
                // The kick is issued first; logging and notification still run afterwards for this
                // same event.
                p.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', config.getString("Config.Messages.KickMessage"))));

                // Each banner line goes through the &-code translation, so &c and similar codes
                // become color codes in the log output.
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&c ______________________________________________________________________________________________________"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&c ------------------------------------------------------------------------------------------------------"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "                               &4___                  ___"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "                 &4|  /|  /  /| |   | |  /| || |  /| |   |"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "                 &4| / | /  /_| |---  | / | || | / | | __"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "                 &4|/  |/  /  | | |   |/  | || |/  | |___|"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&fA person has tried to enter with the &e" + name + " &faccount from ip &e" + ip + " &fand has been &ckicked &ffrom the server"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&fPlease advise the original owner of the account that it was &cprobably hacked"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&8Server protected by &3AccountIPprotection"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&c ______________________________________________________________________________________________________"));
                plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', "&c ------------------------------------------------------------------------------------------------------"));
                for(ProxiedPlayer player : BungeeCord.getInstance().getPlayers()){
                    // Both permissions sit in one condition, so a player holding both is notified
                    // only once.
                    if(player.hasPermission("aipp.notify") || player.hasPermission("aipp.all") ){
                        List<String> message = config.getStringList("Config.Messages.WarningMessages");
                        for(int i = 0; i<message.size(); i++) {
                            String text = message.get(i);
                            // Each configured line is sent as its own message. Placeholders here
                            // are replaced after color translation, while in the title below they
                            // are replaced before it. An empty list sends no chat lines, but the
                            // title still goes out.
                            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', text).replaceAll("%account%", name).replaceAll("%ip%", ip)));
                        }
                        // Timings are in ticks. At 20 ticks per second, the title fades in over a
                        // quarter second, stays three seconds and fades out over one second.
                        ProxyServer.getInstance().createTitle()
                                .title(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', config.getString("Config.Titles.WarningTitle").replaceAll("%account%", name).replaceAll("%ip%", ip))).create())
                                .subTitle(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', config.getString("Config.Titles.WarningSubTitle").replaceAll("%account%", name).replaceAll("%ip%", ip))).create())
                                .fadeIn(5)
                                .stay(60)
                                .fadeOut(20)
                                .send(player);
                    }
                }
            }
        }
    }
}
